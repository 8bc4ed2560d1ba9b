// Page-side bridge of HTML in-app messages. The SDK appends this to the page's first script
// element. Calls become repro:// navigations that the SDK's WebViewClient handles.
var Repro = {
  // repro://<method>[/<path>]?data=<JSON>
  _call: function (method, path, data) {
    var url = 'repro://' + method + (path ? '/' + path : '');
    if (data !== undefined) {
      url += '?data=' + encodeURIComponent(JSON.stringify(data));
    }
    window.location.href = url;
  },

  // The SDK's values as an object with __repro_user_id, __repro_user_profile,
  // __repro_device_info and, when present, __silver_egg_recommendations; null if unavailable.
  getValues: function () {
    var iface = window.__repro_native_interface;
    var json = iface ? iface.getValues() : null;
    return json ? JSON.parse(json) : null;
  },

  closeDialog: function () {
    Repro._call('closeDialog');
  },

  // data: { ctaNumber: 1 or 2 } (with silverEggProd and silverEggCref when recommending).
  clickCta: function (data) {
    Repro._call('clickCta', null, data);
  },

  // kind 'standard': type is Gender, DateOfBirth, Age, EmailAddress or Prefecture, data { value }.
  // kind 'custom': type is string, int, double or date, data { key, value }.
  // Dates are milliseconds since the epoch.
  setUserProfile: function (kind, type, data) {
    Repro._call('setUserProfile', kind + '/' + encodeURIComponent(type), data);
  },

  // kind 'standard': name is the standard event (ViewContent, Purchase, ...).
  // kind 'custom': name is the event name. properties may be omitted.
  track: function (kind, name, properties) {
    if (kind === 'standard') {
      Repro._call('track', 'standard/' + encodeURIComponent(name), { properties: properties || {} });
    } else {
      Repro._call('track', 'custom', { name: name, properties: properties });
    }
  }
};
// The SDK replaces this line with the properties of the event that triggered the message.
Repro.triggeredEventProperties = null;

/*
 * Wraps a raw config value so that asString returns it only when it is a String, and null for any
 * other type. toString shows null as "".
 */
package io.repro.android.remoteconfig;

final class RemoteConfigValueSimple implements RemoteConfigValue{

    public final String stringValue;

    RemoteConfigValueSimple(Object value){
        if(value instanceof String){
            stringValue = (String)value;
        }else{
            stringValue = null;
        }
    }

    @Override
    public String asString() {
        return stringValue;
    }

    // for debug
    @Override
    public String toString(){
        return (stringValue == null) ? "" : stringValue;
    }
}

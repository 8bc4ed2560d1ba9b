/*
 * Builds the process-wide set of actors and exposes them through StageInterface. The single
 * instance is created by a static initializer; its constructor wraps each actor in a proxy, issues
 * debut with a default delegate to every proxy and then lifts the executor suspension.
 * bootReproWithApplication must then be called with the Application: it stores the Application
 * globally, hands it to most actors, loads manifest settings, reports the current user annotation
 * and starts AAID retrieval. Tests can change what stage() returns with injectTestSingleton.
 */
package io.repro.android.actor;

import android.app.Application;

import io.repro.android.CrashReporter;
import io.repro.android.Environment;
import io.repro.android.UniversalLinkVolatileStorage;
import io.repro.android.Utils;
import io.repro.android.actor.util.AAIDUtil;
import io.repro.android.actor.util.ActorUtil;
import io.repro.android.actor.util.UserAnnotation;
import io.repro.android.actor.util.VolatileStorage;
import io.repro.android.actorkit.foundation.AbstractActor;
import io.repro.android.actorkit.foundation.AbstractStage;

public class Stage
        extends AbstractStage
        implements StageInterface
{
    public static StageInterface stage() {
        // Returns whatever stageSingleton holds, which is the test stage after injectTestSingleton
        // has been called.
        return Stage.stageSingleton;
    }



    /**
     * Cons
     */
    private Stage() {
        super();

        // Crash reporting is set up first; then each actor is wrapped in its proxy, whose
        // constructor registers the proxy with the actor, and all eleven debut calls are made
        // before the executor suspension is lifted.
        CrashReporter.setup();

        // instanciate Actors.
        this.systemMonitorProxy = new ActorSystemMonitorProxy(this, new ActorSystemMonitor());
        this.loggerProxy = new ActorLoggerProxy(this, new ActorLogger());
        this.timerProxy = new ActorTimerProxy(this, new ActorTimer());
        this.networkProxy = new ActorNetworkProxy(this, new ActorNetwork());
        this.chunkUploaderProxy = new ActorChunkUploaderProxy(this, new ActorChunkUploader());
        this.fileUploaderProxy = new ActorFileUploaderProxy(this, new ActorFileUploader());
        this.configuratorProxy = new ActorConfiguratorProxy(this, new ActorConfigurator());
        this.trackerProxy = new ActorTrackerProxy(this, new ActorTracker());
        this.presenterProxy = new ActorPresenterProxy(this, new ActorPresenter());
        this.inAppMsgProxy = new ActorInAppMsgProxy(this, new ActorInAppMsg());
        this.iconPresenterProxy = new ActorIconPresenterProxy(this, new ActorIconPresenter());

        // invoke debut(delegate).
        this.systemMonitorProxy.debut(new ActorSystemMonitor.ActorSystemMonitorDefaultDelegate());
        this.loggerProxy.debut(new ActorLogger.ActorLoggerDefaultDelegate());
        this.timerProxy.debut(new ActorTimer.ActorTimerDefaultDelegate());
        this.networkProxy.debut(new ActorNetwork.ActorNetworkDefaultDelegate());
        this.chunkUploaderProxy.debut(new ActorChunkUploader.ActorChunkUploaderDefaultDelegate());
        this.fileUploaderProxy.debut(new ActorFileUploader.ActorFileUploaderDefaultDelegate());
        this.configuratorProxy.debut(new ActorConfigurator.ActorConfiguratorDefaultDelegate());
        this.trackerProxy.debut(new ActorTracker.ActorTrackerDefaultDelegate());
        this.presenterProxy.debut(new ActorPresenter.ActorPresenterDefaultDelegate());
        this.inAppMsgProxy.debut(new ActorInAppMsg.ActorInAppMsgDefaultDelegate());
        // Last of the eleven debuts; the lift below comes only after every proxy has been given
        // its debut, and for the tracker proxy debut is dispatched rather than run inline.
        this.iconPresenterProxy.debut(new ActorIconPresenter.ActorIconPresenterDefaultDelegate());

        // アクターの実行待機を解除する
        super.liftActorExecutorSuspension();
    }



    /**
     * 起動時にアプリケーションを各アクターへ注入する
     */
    public void bootReproWithApplication(Application app) {
        // Application を保持する
        Utils.setApplication(app);
        CrashReporter.setApplication(app);

        // マニフェストからAAID収集フラグを読み込む
        AAIDUtil.loadAaidCollectionFlagFromManifest(app);

        // ユーザ識別子を先に読み込む
        UserAnnotation.saveOrReloadUserAnnotationInCaseApplicationBecomesAvailable(app);

        // 各アクターに渡して準備させる
        this.systemMonitorProxy.injectApplication(app);
        this.loggerProxy.injectApplication(app);
        this.chunkUploaderProxy.injectApplication(app);
        this.fileUploaderProxy.injectApplication(app);
        this.configuratorProxy.injectApplication(app);
        this.trackerProxy.injectApplication(app);
        this.presenterProxy.injectApplication(app);
        this.inAppMsgProxy.injectApplication(app);
        this.iconPresenterProxy.injectApplication(app);


        // The timer and network proxies were given no Application above; the other nine were.
        // Environment and the universal link filter are set up only after that.
        Environment.setup(app);
        // load universal link filter to volatile storage
        UniversalLinkVolatileStorage.getInstance()
                .loadUniversalLinkUrlFilterFromManifest(app);

        // Reproのルートディレクトリを準備し、旧データを整理する
        ActorUtil.prepareReproRootDirectoriesAndLegacyCleanup(app);


        // 現在のユーザ識別子を各アクターへ通知する
        final String currentUserAnnotation = UserAnnotation
                .getCurrentUserAnnotationWithLoadingFromUserProfile(app);
        // Stage.stage() is used instead of this, so after injectTestSingleton these notifications
        // go to the injected stage's actors.
        Stage.stage().configurator().userAnnotationHasChangedTo(currentUserAnnotation);
        Stage.stage().inAppMsg().userAnnotationChangedTo(currentUserAnnotation);
        Stage.stage().iconPresenter().userAnnotationChangedTo(currentUserAnnotation);
        Stage.stage().chunkUploader().userAnnotationChangedTo(currentUserAnnotation);


        // システムイベントの監視を開始する
        Stage.stage().systemMonitor().startListeningForSystemEvents();

        // retrieve and push the aaid
        AAIDUtil.asyncRequestAAID(app, AbstractActor.commonBackgroundQueue, new AAIDUtil.Callback() {
            @Override
            public void onRetrieveAAID(String aaid) {
                // The callback comes from the AAID request made with commonBackgroundQueue; the
                // value is stored in VolatileStorage before the chunk uploader is told, so it can
                // already be read there when the uploader gets it.
                VolatileStorage.setAaid(aaid);
                // pass the AAID to the chunk uploader
                Stage.stage().chunkUploader().aaidHasBeenRetrieved(aaid);
            }
        });
    }



    /**
     * inject test singleton
     * @param stage test stage
     */
    public static void injectTestSingleton(StageInterface stage) {
        // Replaces only what stage() returns; because this is a static member of Stage, calling it
        // first initializes the class, which still constructs the real Stage.
        stageSingleton = stage;
    }

    /**
     * The static initializer builds the real stage, so the first use of the Stage class runs the
     * constructor and all the debuts.
     */
    protected static StageInterface stageSingleton = new Stage();



    /**
     * actors
     */
    public ActorSystemMonitorInterface systemMonitor() {
        // Accessors return the proxies, not the actors, so callers reach the actors only through
        // their proxies.
        return this.systemMonitorProxy;
    }
    public ActorLoggerInterface logger() {
        return this.loggerProxy;
    }
    public ActorTimerInterface timer() {
        return this.timerProxy;
    }
    public ActorNetworkInterface network() { return this.networkProxy; }
    public ActorChunkUploaderInterface chunkUploader() { return this.chunkUploaderProxy; }
    public ActorFileUploaderInterface fileUploader() { return this.fileUploaderProxy; }
    public ActorConfiguratorInterface configurator() {
        return this.configuratorProxy;
    }
    public ActorTrackerInterface tracker() { return this.trackerProxy; }
    public ActorPresenterInterface presenter() { return this.presenterProxy; }
    public ActorInAppMsgInterface inAppMsg() { return this.inAppMsgProxy; }
    public ActorIconPresenterInterface iconPresenter() { return this.iconPresenterProxy; }

    private ActorSystemMonitorInterface systemMonitorProxy;
    private ActorLoggerInterface loggerProxy;
    private ActorTimerInterface timerProxy;
    private ActorNetworkInterface networkProxy;
    private ActorChunkUploaderInterface chunkUploaderProxy;
    private ActorFileUploaderInterface fileUploaderProxy;
    private ActorConfiguratorInterface configuratorProxy;
    private ActorTrackerInterface trackerProxy;
    private ActorPresenterInterface presenterProxy;
    private ActorInAppMsgInterface inAppMsgProxy;
    private ActorIconPresenterInterface iconPresenterProxy;
}

/*
 * Contract that Stage implements: one boot call taking the Application and one getter per actor.
 * stage() and injectTestSingleton work in terms of this type, so a test stage can stand in for
 * Stage.
 */
package io.repro.android.actor;

import android.app.Application;

public interface StageInterface
{
    void bootReproWithApplication(Application app);

    ActorSystemMonitorInterface systemMonitor();
    ActorLoggerInterface logger();
    ActorTimerInterface timer();
    ActorNetworkInterface network();
    ActorChunkUploaderInterface chunkUploader();
    ActorFileUploaderInterface fileUploader();
    ActorConfiguratorInterface configurator();
    ActorTrackerInterface tracker();
    ActorPresenterInterface presenter();
    ActorInAppMsgInterface inAppMsg();
    ActorIconPresenterInterface iconPresenter();
}

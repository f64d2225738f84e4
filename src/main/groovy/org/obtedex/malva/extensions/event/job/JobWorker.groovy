/*
 * Handles JobRefreshEvent deliveries from a Guava event bus by logging each one. Injected settings
 * are narrowed to their 'jobworker' group, and the webapp is ignored.
 */
package org.obtedex.malva.extensions.event.job

import com.google.common.eventbus.AllowConcurrentEvents
import com.google.common.eventbus.Subscribe
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.Logger
import org.obtedex.content.settings.Settings
import org.obtedex.malva.Webapp
import org.obtedex.malva.event.Worker

class JobWorker implements Worker {

    Settings settings

    private static final transient Logger log = LogManager.getLogger(JobWorker.class.name)

    @Override
    void setSettings(Settings settings) {
        // Keeps only the 'jobworker' subtree, so later keys are relative to it.
        this.settings = settings.getAsSettings('jobworker')
    }

    @Override
    void setWebapp(Webapp webapp) {
    }

    @Subscribe
    @AllowConcurrentEvents
    void onEvent(JobRefreshEvent event) {
        log.info('received job refresh event = {}', event)
    }
}

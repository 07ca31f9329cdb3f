/*
 * Record of one download event, filled through StatsBuilder. The builder constructor captures the
 * congress name, app version, device model, OS release and current time. Its fluent setters add
 * the action, congress id and server. Gson can serialise the private fields by name.
 */
package pl.bramevex.myconf.gson.model.stats;

import android.content.Context;
import android.os.Build;

import pl.bramevex.myconf.common.AppUtils;
import pl.bramevex.myconf.congress.CurrentCongress;

public class DownloadStatsEntry {

    private String action;
    private int congress;
    private String name;
    private String server;
    private String app;
    private String device;
    private String os;
    private long time;

    public int getCongress() {
        return congress;
    }

    public static class StatsBuilder {

        /**
         * build returns this same instance, so setters called after build still change the
         * returned entry.
         */
        private DownloadStatsEntry entry = new DownloadStatsEntry();

        public StatsBuilder(Context context, CurrentCongress currentCongress) {
            entry.name = currentCongress.getCongress().getName();
            entry.app = AppUtils.getVersionName(context);
            entry.device = Build.MODEL;
            entry.os = Build.VERSION.RELEASE;
            entry.time = System.currentTimeMillis();
        }

        public StatsBuilder action(String action) {
            entry.action = action;
            return this;
        }

        /**
         * If this is never called, congress keeps the int default of 0.
         */
        public StatsBuilder congress(int congress) {
            entry.congress = congress;
            return this;
        }

        public StatsBuilder server(String server) {
            entry.server = server;
            return this;
        }

        public DownloadStatsEntry build() {
            return entry;
        }
    }
}

// Stand-in for the Papertrail Timber SDK (me.jagdeep.papertrail.timber), written for this
// project; it is not the maker's code. A Timber tree that writes messages at or above its
// priority to android.util.Log with tag "<system> <program>". It never sends anything over the
// network; host, port and logger are only kept.
package me.jagdeep.papertrail.timber;

import android.util.Log;

import timber.log.Timber;

public class PapertrailTree extends Timber.Tree {

    private final String system;
    private final String program;
    private final String logger;
    private final String host;
    private final int port;
    private final int priority;

    private PapertrailTree(Builder builder) {
        this.system = builder.system;
        this.program = builder.program;
        this.logger = builder.logger;
        this.host = builder.host;
        this.port = builder.port;
        this.priority = builder.priority;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (priority < this.priority) {
            return;
        }
        Log.println(priority, system + " " + program, message == null ? "" : message);
    }

    public static class Builder {

        private String system = "";
        private String program = "";
        private String logger = "";
        private String host = "";
        private int port;
        private int priority = Log.VERBOSE;

        public Builder system(String system) {
            this.system = system;
            return this;
        }

        public Builder program(String program) {
            this.program = program;
            return this;
        }

        public Builder logger(String logger) {
            this.logger = logger;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public PapertrailTree build() {
            return new PapertrailTree(this);
        }
    }
}

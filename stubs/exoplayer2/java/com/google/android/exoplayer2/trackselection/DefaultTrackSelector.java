// Stand-in for ExoPlayer 2, for running under Robolectric: keeps the parameters the app sets
// (preferred audio/text language, lowest bitrate) as plain values; nothing is decoded, so no
// track is actually switched.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    private Parameters parameters = new ParametersBuilder().build();

    public DefaultTrackSelector() {
    }

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public void setParameters(ParametersBuilder parametersBuilder) {
        setParameters(parametersBuilder.build());
    }

    public static final class Parameters {
        public final String preferredAudioLanguage;
        public final String preferredTextLanguage;
        public final boolean forceLowestBitrate;

        private Parameters(ParametersBuilder builder) {
            preferredAudioLanguage = builder.preferredAudioLanguage;
            preferredTextLanguage = builder.preferredTextLanguage;
            forceLowestBitrate = builder.forceLowestBitrate;
        }

        public ParametersBuilder buildUpon() {
            return new ParametersBuilder()
                    .setPreferredAudioLanguage(preferredAudioLanguage)
                    .setPreferredTextLanguage(preferredTextLanguage)
                    .setForceLowestBitrate(forceLowestBitrate);
        }
    }

    public static final class ParametersBuilder {
        private String preferredAudioLanguage;
        private String preferredTextLanguage;
        private boolean forceLowestBitrate;

        public ParametersBuilder setPreferredAudioLanguage(String language) {
            preferredAudioLanguage = language;
            return this;
        }

        public ParametersBuilder setPreferredTextLanguage(String language) {
            preferredTextLanguage = language;
            return this;
        }

        public ParametersBuilder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        public Parameters build() {
            return new Parameters(this);
        }
    }
}

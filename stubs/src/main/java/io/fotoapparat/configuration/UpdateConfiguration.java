// Stand-in for Fotoapparat's UpdateConfiguration (Fotoapparat is not served by the registry), written
// from the app's calls: a change to a running session; only the frame processor is ever changed.
package io.fotoapparat.configuration;

import io.fotoapparat.preview.FrameProcessor;

public class UpdateConfiguration {
    public final FrameProcessor frameProcessor;

    UpdateConfiguration(FrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private FrameProcessor frameProcessor;

        /**
         * @param frameProcessor null keeps the session's processor
         */
        public Builder frameProcessor(FrameProcessor frameProcessor) {
            this.frameProcessor = frameProcessor;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(frameProcessor);
        }
    }
}

package app.media.audio.resample;

public class Resampler {

    /**
     * Resample S16 pcm array using very simple linear interpolation
     * @param sampleRateInRate original sample rate
     * @param sampleRateOutRate desired sample rate
     * @param input s16 pcm encoded array
     * @return resampled array
     */
    public short[] resample(int sampleRateInRate, int sampleRateOutRate, short[] input) {

        int inputSampleSize = sampleRateInRate;
        int outputSampleSize = sampleRateOutRate;

        // Equal rates return the input array itself, not a copy.
        if (inputSampleSize == outputSampleSize) {
            return input;
        }

        // Empty input gives outputSize 0 and an empty result.
        int outputSize = Math.round(((float) input.length / inputSampleSize) * outputSampleSize);
        // Example: 160 samples from 8000 to 16000 Hz give 320 outputs and ratio 2, so output n
        // reads input position n / 2.
        float sampleRatio = (float) outputSize / input.length;
        short[] output = new short[outputSize];

        for (int n = 0; n < outputSize; n++) {

            float fpOffset = n / sampleRatio;
            int f1 = (int) fpOffset;
            int f2 = f1 + 1;
            // Clamped so the final outputs repeat the last input sample instead of reading past
            // the end.
            if (f2 >= input.length) {
                f2 = input.length - 1;
            }
            output[n] = (short) (int) ((input[f2] - input[f1]) * (fpOffset - f1) + input[f1]);

        }

        return output;
    }

}

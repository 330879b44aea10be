/*
 * Converts between Wi-Fi channel numbers and centre frequencies in MHz using integer arithmetic,
 * returning -1 for anything outside the known bands. It also turns channel arrays into
 * comma-separated text and back, returning null for no list or bad text. All methods are static
 * and keep no state.
 */
package com.hihonor.hwddmp.link.wifi;

import android.text.TextUtils;

/**
 * Wi-Fi channel numbers and frequencies (MHz) of the 2.4 GHz and 5 GHz bands, and channel lists
 * written as comma-separated text.
 */
public final class NetworkUtils {
    private static final int BAND_24_START = 2412;

    private static final int BAND_24_END = 2484;

    private static final int CHANNEL_14_FREQ = 2484;

    private static final int BAND_5_START = 4915;

    private static final int BAND_5_END = 5885;

    private NetworkUtils() {
    }

    public static boolean is2GBand(int frequency) {
        return frequency >= BAND_24_START && frequency <= BAND_24_END;
    }

    /**
     * @return the channel, or -1 for a frequency outside both bands
     */
    public static int frequencyToChannel(int frequency) {
        // 2484 MHz is checked first because channel 14 is off the 5 MHz step: (2484 - 2407) / 5
        // would give 15, and the next range stops below 2484.
        if (frequency == CHANNEL_14_FREQ) {
            return 14;
        }
        if (frequency >= BAND_24_START && frequency < BAND_24_END) {
            // For example, 2437 gives (2437 - 2407) / 5 = 6. Integer division rounds down, so an
            // off-grid 2439 also gives 6.
            return (frequency - 2407) / 5;
        }
        if (frequency >= BAND_5_START && frequency < 5000) {
            // Frequencies from 4915 to 4980 map from a 4000 MHz base, so 4920 gives 184, while
            // 4985 to 4999 give -1.
            return frequency <= 4980 ? (frequency - 4000) / 5 : -1;
        }
        if (frequency >= BAND_5_START && frequency <= BAND_5_END) {
            // For example, 5180 gives (5180 - 5000) / 5 = 36.
            return (frequency - 5000) / 5;
        }
        return -1;
    }

    /**
     * @return the frequency, or -1 for an unknown channel
     */
    public static int channelToFrequency(int channel) {
        if (channel == 14) {
            return CHANNEL_14_FREQ;
        }
        if (channel >= 1 && channel < 14) {
            return 2407 + channel * 5;
        }
        // Only 5 GHz channels 32 to 177 convert, so 36 gives 5180, while 184, which
        // frequencyToChannel returns for 4920, gives -1 here.
        if (channel >= 32 && channel <= 177) {
            return 5000 + channel * 5;
        }
        return -1;
    }

    public static boolean isInChannelList(int channel, int[] channels) {
        if (channels == null) {
            return false;
        }
        for (int c : channels) {
            if (c == channel) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return e.g. "36,149", or null for no list
     */
    public static String channelListToString(int[] channels) {
        // An empty array yields null, not an empty string, matching what stringToChannelList
        // returns for empty text.
        if (channels == null || channels.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int channel : channels) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(channel);
        }
        return builder.toString();
    }

    /**
     * @return the channels, or null for empty or malformed text
     */
    public static int[] stringToChannelList(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // String.split drops trailing empty parts, so "36,149," gives two channels, and trim lets
        // "36, 149" parse. An empty middle part, as in "36,,149", fails parsing and makes the
        // whole result null.
        String[] parts = text.split(",");
        int[] channels = new int[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                channels[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return channels;
    }
}

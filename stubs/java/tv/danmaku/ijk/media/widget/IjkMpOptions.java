/*
 * Stand-in for the video player library's option set (IjkMpOptions): no served package has this
 * API. It keeps the options it is given; the stand-in IjkVideoView reads "readtimeout".
 */
package tv.danmaku.ijk.media.widget;

import java.util.HashMap;
import java.util.Map;

public class IjkMpOptions {
    private final Map<String, Object> mPlayerOptions = new HashMap<>();
    private final Map<String, Object> mCodecOptions = new HashMap<>();

    public static IjkMpOptions defaultOptions() {
        return new IjkMpOptions();
    }

    public void setPlayerOption(String name, long value) {
        mPlayerOptions.put(name, value);
    }

    public void setPlayerOption(String name, String value) {
        mPlayerOptions.put(name, value);
    }

    public void setCodecOption(String name, String value) {
        mCodecOptions.put(name, value);
    }

    long getPlayerOption(String name, long defaultValue) {
        Object value = mPlayerOptions.get(name);
        return value instanceof Long ? (Long) value : defaultValue;
    }
}

package dev.koen.pearlcooldown;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * MiniMessage text helpers; legacy {@code &} codes are translated too, so either style works.
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private Text() {
    }

    /** Parse a MiniMessage string (legacy {@code &} codes are translated first). */
    public static Component parse(String raw) {
        // A null string yields an empty component rather than failing.
        if (raw == null) {
            return Component.empty();
        }
        // Strings containing '&' are first turned into MiniMessage markup through the legacy
        // serializer. Strings without it are parsed directly.
        if (raw.indexOf('&') >= 0) {
            raw = MINI.serialize(LegacyComponentSerializer.legacyAmpersand().deserialize(raw));
        }
        return MINI.deserialize(raw);
    }

    /** Milliseconds as seconds with one decimal, e.g. {@code "4.9"}. */
    public static String seconds(long millis) {
        // Locale.ROOT keeps the decimal point as '.', and negative input shows as "0.0". For
        // example, 4940 becomes "4.9".
        return String.format(Locale.ROOT, "%.1f", Math.max(0, millis) / 1000.0);
    }
}

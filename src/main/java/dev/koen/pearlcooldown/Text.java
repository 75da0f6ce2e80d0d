package dev.koen.pearlcooldown;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.legacy.LegacyFormat;

/**
 * MiniMessage text helpers; legacy {@code &} codes are translated too, so either style works.
 */
public final class Text {

    private static final MiniMessage MINI = MiniMessage.miniMessage();
    private static final Pattern LEGACY_CODE = Pattern.compile("&([0-9a-fk-orA-FK-OR])");

    private Text() {
    }

    /** Parse a MiniMessage string (legacy {@code &} codes are translated first). */
    public static Component parse(String raw) {
        // A null string yields an empty component rather than failing.
        if (raw == null) {
            return Component.empty();
        }
        // Legacy '&' codes in the string become the matching MiniMessage tags, so tags already
        // there keep working; a colour code resets formatting first, as it does in legacy text.
        if (raw.indexOf('&') >= 0) {
            raw = LEGACY_CODE.matcher(raw).replaceAll(code -> {
                LegacyFormat format = LegacyComponentSerializer.parseChar(code.group(1).charAt(0));
                return format.reset() ? "<reset>" : format.decoration() != null
                        ? "<" + TextDecoration.NAMES.key(format.decoration()) + ">"
                        : "<reset><" + NamedTextColor.NAMES.key((NamedTextColor) format.color()) + ">";
            });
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

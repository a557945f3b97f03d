/*
 * Decides whether a rules array allows something on the current machine. Each rule that matches
 * overwrites the result with its action, so the last matching rule wins. A null or empty array
 * allows, while a non-empty array in which nothing matches denies.
 */
package com.welmetec.launcher.game;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Pattern;

public final class RuleEvaluator {
    private RuleEvaluator() {}

    /**
     * For example, [allow, disallow for name "windows"] gives false on Windows and true elsewhere.
     */
    public static boolean isAllowed(JsonArray rules, Map<String, Boolean> features) {
        if (rules == null || rules.isEmpty()) return true;
        boolean allowed = false;
        for (JsonElement element : rules) {
            JsonObject rule = element.getAsJsonObject();
            if (matchesRule(rule, features)) {
                allowed = "allow".equals(rule.get("action").getAsString());
            }
        }
        return allowed;
    }

    private static boolean matchesRule(
            JsonObject rule,
            Map<String, Boolean> features
    ) {
        // Every listed OS condition must hold. An `arch` value other than "x86" or "arm64" imposes
        // no restriction.
        if (rule.has("os")) {
            JsonObject os = rule.getAsJsonObject("os");
            if (os.has("name") && !os.get("name").getAsString().equals(Platform.OS)) {
                return false;
            }
            if (os.has("arch")) {
                String arch = os.get("arch").getAsString();
                if (arch.equals("x86") && !Platform.X86) return false;
                if (arch.equals("arm64") && !Platform.ARM64) return false;
            }
            if (os.has("version")) {
                String actual = System.getProperty("os.version", "");
                Pattern pattern = Pattern.compile(os.get("version").getAsString());
                // `find` is used, so the pattern only has to match part of `os.version`.
                if (!pattern.matcher(actual).find()) return false;
            }
        }
        if (rule.has("features")) {
            for (Map.Entry<String, JsonElement> entry
                    : rule.getAsJsonObject("features").entrySet()) {
                // A feature missing from the map counts as false. A rule requiring false then
                // matches, and one requiring true does not.
                boolean actual = features.getOrDefault(entry.getKey(), false);
                if (actual != entry.getValue().getAsBoolean()) return false;
            }
        }
        return true;
    }
}

/*
 * Builds square account avatars that show the first letter of the account name. For Microsoft
 * accounts the letter is replaced by the face cropped from the player's skin. The skin is fetched
 * by UUID from the session server on a daemon thread, cached, and swapped in on the JavaFX thread.
 * Later avatars for the same UUID take it from the cache at once, and any failure leaves the
 * letter showing.
 */
package com.welmetec.launcher.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welmetec.launcher.auth.Account;
import com.welmetec.launcher.net.Http;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;

/** Avatar con la inicial del nombre. Las cuentas Microsoft muestran, cuando hay red, la cara de su skin real. */
final class AvatarFactory {

    /**
     * Keyed by account UUID and holding the whole skin, not the cropped face, so each avatar size
     * crops its own view. It is concurrent because the download thread writes it while the UI
     * thread reads it.
     */
    private static final Map<String, Image> HEAD_CACHE = new ConcurrentHashMap<>();

    private AvatarFactory() {
    }

    static StackPane createAvatar(Account account, int size) {
        StackPane avatar = new StackPane();
        avatar.getStyleClass().add("avatar");
        avatar.setMinSize(size, size);
        avatar.setMaxSize(size, size);
        Label letter = new Label(account.name.isEmpty() ? "?" : account.name.substring(0, 1).toUpperCase());
        letter.getStyleClass().add("avatar-letter");
        avatar.getChildren().add(letter);
        if (account.type != Account.AccountType.MICROSOFT) return avatar;
        Image cached = HEAD_CACHE.get(account.uuid);
        if (cached != null) {
            avatar.getChildren().setAll(buildHeadView(cached, size));
            return avatar;
        }
        // With no cache entry the placeholder is returned at once and the download runs off the UI
        // thread. A null skin or any exception ends the thread with the letter still shown.
        Thread thread = new Thread(() -> {
            try {
                Image skin = fetchSkinImage(account.uuid);
                if (skin == null) return;
                HEAD_CACHE.put(account.uuid, skin);
                // Children may only be replaced on the JavaFX application thread, so the swap is
                // posted with runLater.
                Platform.runLater(() -> avatar.getChildren().setAll(buildHeadView(skin, size)));
            } catch (Exception ignored) {
                // el avatar genérico ya está puesto
            }
        }, "skin-head");
        thread.setDaemon(true);
        thread.start();
        return avatar;
    }

    /**
     * Only the first property named textures is used. Its value is Base64 JSON whose
     * textures.SKIN.url is downloaded, with an http prefix rewritten to https, and decoded as an
     * image. Returns null when that property or its SKIN entry is absent.
     */
    private static Image fetchSkinImage(String uuid) throws Exception {
        JsonObject profile = Http.get("https://sessionserver.mojang.com/session/minecraft/profile/" + uuid).json();
        for (JsonElement element : profile.getAsJsonArray("properties")) {
            JsonObject prop = element.getAsJsonObject();
            if (!"textures".equals(prop.get("name").getAsString())) continue;
            JsonObject decoded = JsonParser.parseString(
                    new String(Base64.getDecoder().decode(prop.get("value").getAsString()),
                            StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject textures = decoded.getAsJsonObject("textures");
            if (!textures.has("SKIN")) return null;
            byte[] png = Http.getBytes(
                    textures.getAsJsonObject("SKIN").get("url").getAsString().replace("http://", "https://"));
            return new Image(new ByteArrayInputStream(png));
        }
        return null;
    }

    /** Recorta la cara 8x8 (con la capa exterior encima) y la escala con vecino más próximo. */
    private static ImageView buildHeadView(Image skin, int size) {
        PixelReader reader = skin.getPixelReader();
        // Each face pixel becomes a scale by scale block. Size 40 gives scale 5 and a 40x40 image,
        // while size 36 gives scale 4 and a 32x32 image that the fit size below stretches.
        int scale = Math.max(1, size / 8);
        WritableImage head = new WritableImage(8 * scale, 8 * scale);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                int pixel = reader.getArgb(8 + x, 8 + y);
                int overlay = reader.getArgb(40 + x, 8 + y);
                // The overlay wins only when its alpha exceeds 128, so an alpha of exactly 0x80
                // keeps the base. The written pixel is always forced opaque.
                if ((overlay >>> 24) > 128) pixel = overlay;
                for (int dy = 0; dy < scale; dy++) {
                    for (int dx = 0; dx < scale; dx++) {
                        head.getPixelWriter().setArgb(x * scale + dx, y * scale + dy, 0xFF000000 | (pixel & 0xFFFFFF));
                    }
                }
            }
        }
        ImageView view = new ImageView(head);
        view.setFitWidth(size);
        view.setFitHeight(size);
        view.setSmooth(false);
        return view;
    }
}

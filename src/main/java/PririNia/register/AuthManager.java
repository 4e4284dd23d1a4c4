/*
 * Holds each connecting player in the Paper configuration phase until they pass a password dialog.
 * The async configure handler stores a per-UUID future, shows a login dialog if the UUID has a row
 * in the SQLite users table and a register dialog otherwise, then blocks on that future. Dialog
 * buttons, a configurable timeout or a connection close complete the future with SUCCESS, EXIT,
 * ERROR, TIMEOUT or CLOSED. Only SUCCESS adds the UUID to Main.AUTHORIZED_PLAYERS, which the join
 * handler requires and the quit handler clears. Passwords are stored as bcrypt hashes at cost 12.
 */
package PririNia.register;

import PririNia.Main;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import io.papermc.paper.connection.PlayerConfigurationConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

public class AuthManager implements Listener {
    /**
     * One SQLite connection, opened in the constructor and shared by every lookup, insert and
     * verification below.
     */
    private Connection connection;
    /**
     * Pending future per player still in configuration. The configure handler puts it, and either
     * that handler or onConnClosed removes it.
     */
    private final Map<UUID, CompletableFuture<String>> waitingTable = new ConcurrentHashMap<>();

    public AuthManager(Main plugin) {
        this.setupDatabase(plugin);
    }

    /**
     * A missing config key yields a fixed placeholder text instead of null, so Component.text
     * never receives null.
     */
    private String getStr(String path) {
        return Main.getInstance().getConfig().getString(path, "Ошибка текста");
    }

    /**
     * This notice is shown while bcrypt work runs off the callback thread. Its button has no
     * action, so it only fills the gap until the future resolves or an error dialog replaces it.
     */
    private Dialog buildWaitingDialog() {
        return Dialog.create(builder -> builder.empty()
                .type(DialogType.notice(ActionButton.builder(Component.text(getStr("dialog.waiting.btn-label"))).build()))
                .base(DialogBase.builder(Component.text(getStr("dialog.waiting.title")))
                        .body(List.of(DialogBody.plainMessage(Component.text(getStr("dialog.waiting.label")))))
                        .build()));
    }

    public void closeDatabase() {
        // Failures on close are ignored because this only runs while the plugin shuts down.
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException ignored) {}
    }

    private void setupDatabase(Main plugin) {
        try {
            File dbFile = new File(plugin.getDataFolder(), "passwords.db");
            // Creates the plugin data folder if it is absent; otherwise the SQLite driver could
            // not create passwords.db there.
            dbFile.getParentFile().mkdirs();
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement stmt = connection.createStatement()) {
                // uuid is the primary key, so each player has at most one stored password.
                stmt.execute("CREATE TABLE IF NOT EXISTS users (uuid TEXT PRIMARY KEY, nickname TEXT, password TEXT)");
            }
        } catch (SQLException e) {
            // Errors are only logged, and the plugin keeps running.
            Main.getInstance().getLogger().severe(e.getMessage());
        }
    }

    /**
     * Returns true when any row exists for the UUID. An SQL failure is rethrown unchecked rather
     * than returned as false, so a database error never routes a registered player to the register
     * dialog.
     */
    private boolean checkOnPresence(UUID uuid) {
        try {
            try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM users WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * synchronized serialises inserts on the shared connection. Hashing happens before the insert.
     * A second insert for an existing uuid breaks the primary key, so it is logged and returns
     * false.
     */
    private synchronized boolean addUser(UUID uuid, String nickname, String password) {
        String hash = BCrypt.withDefaults().hashToString(12, password.toCharArray());
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO users (uuid, nickname, password) VALUES (?, ?, ?)")) {
            ps.setString(1, uuid.toString());
            ps.setString(2, nickname);
            ps.setString(3, hash);
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            Main.getInstance().getLogger().severe(e.getMessage());
        }
        return false;
    }

    /**
     * Returns false both when no row exists for the UUID and when the query fails. Otherwise
     * bcrypt checks the typed password against the stored hash.
     */
    private boolean checkOnCorrectPassword(UUID uuid, String password) {
        try {
            try (PreparedStatement ps = connection.prepareStatement("SELECT password FROM users WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return BCrypt.verifyer().verify(password.toCharArray(), rs.getString("password")).verified;
                    }
                }
            }
        } catch (SQLException e) {
            Main.getInstance().getLogger().severe(e.getMessage());
        }
        return false;
    }

    /**
     * Runs on an async connection thread, so blocking in join below stalls only this player's
     * configuration, not the server thread.
     */
    @EventHandler
    public void playerConfigureEvent(AsyncPlayerConnectionConfigureEvent event) {
        PlayerConfigurationConnection conn = event.getConnection();
        Audience audience = conn.getAudience();
        UUID uuid = conn.getProfile().getId();
        String name = conn.getProfile().getName();

        // With no profile id the handler returns at once. The player is then kicked at join,
        // because their UUID never entered AUTHORIZED_PLAYERS.
        if (uuid != null) {
            CompletableFuture<String> future = new CompletableFuture<>();
            int timeUntilKick = Main.getInstance().getConfig().getInt("props.time-until-kick", 60);
            // With the default of 60, the future completes with TIMEOUT after 60 seconds unless a
            // button or a close completes it first; a future takes only its first completion, so
            // later ones are ignored.
            future.completeOnTimeout("TIMEOUT", timeUntilKick, TimeUnit.SECONDS);

            // Registered before the dialog is shown, so a connection close arriving while the
            // dialog is open finds the future and unblocks join.
            waitingTable.put(uuid, future);

            if (checkOnPresence(uuid)) {
                audience.showDialog(buildLoginDialog(name, uuid, future));
            } else {
                audience.showDialog(buildRegisterDialog(name, uuid, future));
            }

            // Holds the configuration phase until the dialog resolves, times out or the connection closes
            String result = future.join();
            // Every outcome other than SUCCESS disconnects the player. TIMEOUT carries the
            // configured message, while EXIT, ERROR and CLOSED carry an empty reason.
            if (!"SUCCESS".equals(result)) {
                audience.closeDialog();
                if ("TIMEOUT".equals(result)) {
                    conn.disconnect(Component.text(getStr("messages.disconnect-msg")));
                } else {
                    conn.disconnect(Component.empty());
                }
            }
            // After a CLOSED result this entry was already removed by onConnClosed, so the removal
            // does nothing.
            waitingTable.remove(uuid);
        }
    }

    @EventHandler
    public void onConnClosed(PlayerConnectionCloseEvent event) {
        // Completing with CLOSED releases the configure thread waiting in join. When no entry
        // exists, configuration had already finished and nothing happens.
        CompletableFuture<String> future = waitingTable.remove(event.getPlayerUniqueId());
        if (future != null) {
            future.complete("CLOSED");
        }
    }

    @EventHandler
    public void playerJoinEvent(PlayerJoinEvent event) {
        // Kicks any player whose UUID was not added by a successful dialog during this connection,
        // including those whose profile had no id.
        Player plr = event.getPlayer();
        if (!Main.AUTHORIZED_PLAYERS.contains(plr.getUniqueId())) {
            plr.kick(Component.text("Ошибка авторизации. Перезайдите."));
        }
    }

    @EventHandler
    public void playerLeftEvent(PlayerQuitEvent event) {
        // Removal on quit means the player must pass the dialog again on their next connection.
        Main.AUTHORIZED_PLAYERS.remove(event.getPlayer().getUniqueId());
    }

    private Dialog buildLoginDialog(String name, UUID uuid, CompletableFuture<String> future) {
        // UNLIMITED_USES keeps the button callbacks valid across repeated clicks instead of
        // expiring after the first one.
        ClickCallback.Options options = ClickCallback.Options.builder().uses(ClickCallback.UNLIMITED_USES).build();

        final ActionButton confirmBtn = ActionButton.builder(Component.text(getStr("dialog.confirm-btn")))
                .action(DialogAction.customClick((view, audience) -> {
                    audience.showDialog(buildWaitingDialog());
                    // The bcrypt check runs on the common async pool so the slow hash is kept off
                    // the dialog callback thread.
                    CompletableFuture.runAsync(() -> {
                        if (checkOnCorrectPassword(uuid, view.getText("password"))) {
                            Main.AUTHORIZED_PLAYERS.add(uuid);
                            future.complete("SUCCESS");
                        } else {
                            // A wrong password, or a UUID with no row, shows an error dialog whose
                            // back button opens a freshly built login dialog bound to the same
                            // future. Retries are therefore unlimited until the timeout fires.
                            audience.showDialog(buildErrorDialog(
                                    Component.text(getStr("messages.login.mismatch")),
                                    buildLoginDialog(name, uuid, future)
                            ));
                        }
                    });
                }, options)).build();

        // Exit completes the future with EXIT, which disconnects the player with an empty reason.
        final ActionButton cancelBtn = ActionButton.builder(Component.text("Выйти"))
                .action(DialogAction.customClick((view, audience) -> future.complete("EXIT"), options))
                .build();

        return Dialog.create(builder -> builder.empty()
                .type(DialogType.confirmation(confirmBtn, cancelBtn))
                .base(DialogBase.builder(Component.text(getStr("dialog.login.title")))
                        .externalTitle(Component.text(getStr("dialog.login.title")))
                        .canCloseWithEscape(false)
                        .body(List.of(DialogBody.plainMessage(Component.text(getStr("dialog.login.label")))))
                        .inputs(List.of(DialogInput.text("password", Component.text(getStr("dialog.login.label"))).build()))
                        .build()));
    }

    private Dialog buildRegisterDialog(String name, UUID uuid, CompletableFuture<String> future) {
        final ClickCallback.Options options = ClickCallback.Options.builder().uses(ClickCallback.UNLIMITED_USES).build();

        final ActionButton confirmBtn = ActionButton.builder(Component.text(getStr("dialog.confirm-btn")))
                .action(DialogAction.customClick((view, audience) -> {
                    String pass1 = view.getText("pass1");
                    String pass2 = view.getText("pass2");
                    // The minimum length defaults to 4 when the config key is missing.
                    int minLength = Main.getInstance().getConfig().getInt("props.minimal-password-length", 4);

                    // Example with minLength 4: "abc"/"abc" fails on length, "abcd"/"abce" fails
                    // on mismatch, and "abcd"/"abcd" passes.
                    if (pass1 != null && pass1.equals(pass2) && pass1.length() >= minLength) {
                        audience.showDialog(buildWaitingDialog());
                        CompletableFuture.runAsync(() -> {
                            // addUser returns false when the insert fails, for instance because a
                            // row already exists for this UUID. That completes ERROR and
                            // disconnects with an empty reason.
                            if (addUser(uuid, name, pass1)) {
                                Main.AUTHORIZED_PLAYERS.add(uuid);
                                future.complete("SUCCESS");
                            } else {
                                future.complete("ERROR");
                            }
                        });
                    } else {
                        // The mismatch message is shown only when pass1 is present and differs
                        // from pass2. A null pass1, or equal passwords that are too short, show
                        // the too-short message.
                        String errorMsg = (pass1 != null && !pass1.equals(pass2)) ? getStr("messages.register.mismatch") : getStr("messages.register.too-short");
                        audience.showDialog(buildErrorDialog(
                                Component.text(errorMsg),
                                buildRegisterDialog(name, uuid, future)
                        ));
                    }
                }, options)).build();

        final ActionButton cancelBtn = ActionButton.builder(Component.text("Выйти"))
                .action(DialogAction.customClick((view, audience) -> future.complete("EXIT"), options))
                .build();

        return Dialog.create(builder -> builder.empty()
                .type(DialogType.confirmation(confirmBtn, cancelBtn))
                .base(DialogBase.builder(Component.text(getStr("dialog.register.title")))
                        .externalTitle(Component.text(getStr("dialog.register.title")))
                        .canCloseWithEscape(false)
                        .body(List.of(DialogBody.plainMessage(Component.text(getStr("dialog.register.label.first")))))
                        .inputs(List.of(
                                DialogInput.text("pass1", Component.text(getStr("dialog.register.label.first"))).build(),
                                DialogInput.text("pass2", Component.text(getStr("dialog.register.label.second"))).build()
                        )).build()));
    }

    /**
     * Shows a barrier item above the message. Its only button reopens the dialog passed as back,
     * and escape is disabled, so the player must go through that button.
     */
    private Dialog buildErrorDialog(Component msg, Dialog back) {
        final ClickCallback.Options options = ClickCallback.Options.builder().uses(ClickCallback.UNLIMITED_USES).build();
        return Dialog.create(builder -> builder.empty()
                .type(DialogType.notice(ActionButton.builder(Component.text("Вернуться"))
                        .action(DialogAction.customClick((view, audience) -> audience.showDialog(back), options)).build()))
                .base(DialogBase.builder(Component.text("Ошибка!"))
                        .externalTitle(Component.text("Ошибка"))
                        .canCloseWithEscape(false)
                        .body(List.of(DialogBody.item(new ItemStack(Material.BARRIER)).build(), DialogBody.plainMessage(msg)))
                        .build()));
    }
}

/*
 * Runs the Security plugin end to end through the console Server: each test starts it on a fresh
 * temporary plugins folder, sends text commands, and checks what is printed. System.out goes to a
 * buffer from start until stop, and expect clears that buffer before each step, so each check sees
 * only output produced since then. The cases cover config creation, bcrypt-hashed registration in
 * passwords.db, login, leaving or timing out of the dialog, kicks on unauthorized joins, error
 * notices and storage failure.
 */
package PririNia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityTest {
    private static final PrintStream CONSOLE = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit makes a new instance per test method, so each test gets its own Server with its own
     * listeners and connections.
     */
    private final Server server = new Server();
    @TempDir
    File plugins;

    private void start() throws Exception {
        System.setOut(new PrintStream(out, true, UTF_8));
        server.start(plugins);
    }

    @AfterEach
    void stop() {
        server.stop();
        System.setOut(CONSOLE);
    }

    /**
     * Polls every 50 ms for at most 200 tries, about 10 seconds, because dialogs and joins are
     * printed by the server's configuration thread rather than the caller; on failure the whole
     * captured output becomes the assertion message.
     */
    private void expect(String text, String... commands) throws InterruptedException {
        out.reset();
        for (String command : commands) {
            server.command(command);
        }
        for (int i = 0; i < 200 && !out.toString(UTF_8).contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(out.toString(UTF_8).contains(text), out.toString(UTF_8));
    }

    private void register(String name) throws InterruptedException {
        expect(name + " sees dialog: Регистрация", "connect " + name);
        // Both password fields get 'secret' before button 1 is pressed, since click sends only the
        // inputs typed so far.
        expect(name + " joined", "input " + name + " pass1 secret", "input " + name + " pass2 secret", "click " + name + " 1");
    }

    @Test
    void startWritesConfigAndShowsRegisterDialog() throws Exception {
        start();
        assertTrue(new File(plugins, "Security/config.yml").isFile());
        expect("Ann sees dialog: Регистрация", "connect Ann");
    }

    @Test
    void registrationStoresHashAndJoins() throws Exception {
        start();
        register("Bob");
        assertTrue(Main.AUTHORIZED_PLAYERS.contains(PlayerProfile.offline("Bob").getId()));
        try (ResultSet rs = DriverManager.getConnection("jdbc:sqlite:" + plugins + "/Security/passwords.db")
                .createStatement().executeQuery("SELECT password FROM users WHERE nickname = 'Bob'")) {
            assertTrue(rs.next());
            // Passing bcrypt verification shows that a hash of 'secret' was stored, not the plain
            // text.
            assertTrue(BCrypt.verifyer().verify("secret".toCharArray(), rs.getString(1)).verified);
        }
    }

    @Test
    void loginWithRightPasswordJoins() throws Exception {
        start();
        register("Cid");
        expect("Cid sees dialog: Вход", "quit Cid", "connect Cid");
        expect("Cid joined", "input Cid password secret", "click Cid 1");
    }

    @Test
    void exitDisconnectsWithEmptyReason() throws Exception {
        start();
        expect("Dan sees dialog", "connect Dan");
        // Button 2 is the second button; the expected text ends in the newline from println, so
        // the disconnect reason must be empty.
        expect("Dan disconnected: \n", "click Dan 2");
        assertFalse(out.toString(UTF_8).contains("joined"));
    }

    @Test
    void timeoutDisconnectsWithMessage() throws Exception {
        File config = new File(plugins, "Security/config.yml");
        config.getParentFile().mkdirs();
        // Written before start, so saveDefaultConfig finds the file and does not replace it with
        // the bundled one.
        Files.writeString(config.toPath(), "props: {time-until-kick: 1}\nmessages: {disconnect-msg: Время вышло}\n");
        start();
        expect("Eve dialog closed\nEve disconnected: Время вышло", "connect Eve");
    }

    @Test
    void closedConnectionEndsWait() throws Exception {
        start();
        expect("Fay sees dialog", "connect Fay");
        // close sends no click; the plugin must still close the dialog and then disconnect with an
        // empty reason.
        expect("Fay dialog closed\nFay disconnected: \n", "close Fay");
        assertFalse(out.toString(UTF_8).contains("joined"));
    }

    @Test
    void joinWithoutLoginIsKicked() throws Exception {
        start();
        expect("Gus kicked: Ошибка авторизации. Перезайдите.", "join Gus");
        register("Hal");
        expect("Hal kicked: Ошибка авторизации. Перезайдите.", "quit Hal", "join Hal");
    }

    @Test
    void wrongPasswordsShowErrorsAndLeadBack() throws Exception {
        start();
        expect("Ida sees dialog: Регистрация", "connect Ida");
        expect("Пароли не совпадают!", "input Ida pass1 abcd", "input Ida pass2 abce", "click Ida 1");
        expect("Ida sees dialog: Регистрация", "click Ida 1");
        // abc, three characters, is too short; after each notice, button 1 returns to the
        // registration dialog.
        expect("Пароль слишком короткий!", "input Ida pass1 abc", "input Ida pass2 abc", "click Ida 1");
        expect("Ida sees dialog: Регистрация", "click Ida 1");
        register("Jo");
        expect("Jo sees dialog: Вход", "quit Jo", "connect Jo");
        expect("Неверный пароль!", "input Jo password wrong", "click Jo 1");
        expect("Jo sees dialog: Вход", "click Jo 1");
        DriverManager.getConnection("jdbc:sqlite:" + plugins + "/Security/passwords.db")
                .createStatement().execute("ALTER TABLE users RENAME TO old");
        expect("Ida disconnected", "input Ida pass1 abcd", "input Ida pass2 abcd", "click Ida 1");
        expect("Jo kicked", "close Jo", "connect Jo");
    }
}

/*
 * Drives the passcode and vault flows of the Gallery activity under Robolectric and checks
 * SecretLib directly. The tests cover first-run passcode creation with strength hints, unlocking
 * on a later start, changing the passcode in settings, the verify-passcode fragment, strength
 * levels, and which files GetDecPic will open. Small helpers type into fields, click views, wait
 * for key generation, write vault files with SaveEncryptPicture and read them back. Calling
 * SecretLib.init drops the unlocked state, after which a file opens only once verifyPassword has
 * accepted the passcode.
 */
package im.memori.hidely;

import static im.memori.hidely.TestSupport.PASSCODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import im.memori.hidely.app.Gallery;
import im.memori.hidely.app.GalleryAppImpl;
import im.memori.hidely.app.PasswordSecurityLevelChecker;
import im.memori.hidely.app.PasswordSecurityLevelChecker.SecurityLevel;
import im.memori.hidely.lib.SecretLib;
import im.memori.hidely.settings.HidelyProperties;
import im.memori.hidely.ui.HidelyVerifyPasswordFragment;
import im.memori.hidely.util.SettingsUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import me.galvitix.DecryptPicParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * A well-formed passcode that differs from PASSCODE, used wherever a rejection is expected.
     */
    private static final String WRONG = "Wrong#2024";

    private static GalleryAppImpl app() {
        return (GalleryAppImpl) RuntimeEnvironment.getApplication();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Key generation runs in the background, so tests that skip the first-run screens wait for it
     * and then bind the key to PASSCODE directly.
     */
    private static void keys() throws Exception {
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SecretLib.isKeyGenerated();
            }
        });
        assertTrue(SecretLib.setupKeyByPassword(PASSCODE));
    }

    /**
     * The later checks on fakeJpeg, previewJpeg and originalJpeg show that fake is stored as the
     * decoy and jpeg as both preview and original.
     */
    private static String vaultFile(String name, byte[] fake, byte[] jpeg) {
        String path = HidelyProperties.FILE_CACHE_PATH + name;
        assertTrue(SecretLib.SaveEncryptPicture(fake, jpeg, jpeg, path, "x"));
        return path;
    }

    // preview and original of a vault file, or null when GetDecPic refuses
    private static DecryptPicParam open(String path) {
        // The three flags select decoy, preview and original; here the preview and original are
        // requested.
        DecryptPicParam p = new DecryptPicParam();
        return SecretLib.GetDecPic(path, false, true, true, p) ? p : null;
    }

    // a passcode typed on the page shown (gallery lock, change-passcode check or the fragment)
    private static String submit(Activity a, String passcode) {
        // The latest toast is returned so callers can tell which rejection was shown; after an
        // accepted passcode it may be an older toast.
        type(a, R.id.hidely_verify_passcode, passcode);
        click(a, R.id.hidely_verify_passcode_btn);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void firstRunRefusesWeakPasscodesAndWaitsForTheKey() throws Exception {
        // Any key thread left from an earlier start is joined first, so the only key generation in
        // play is the one started below.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("generate-key".equals(t.getName())) {
                t.join(20000);
            }
        }
        final Gallery g;
        Dialog wait;
        synchronized (SecretLib.class) {
            // the app starts with no key kept; its key thread waits for this lock, so OK comes first
            app().onCreate();
            assertFalse(SecretLib.isKeyGenerated());
            g = Robolectric.buildActivity(Gallery.class).setup().get();
            EditText pass = (EditText) g.findViewById(R.id.hidely_new_passcode);
            EditText confirm = (EditText) g.findViewById(R.id.hidely_new_passcode_confirm);
            TextView hint = (TextView) g.findViewById(R.id.hidely_passcode_strength_hint);
            View create = g.findViewById(R.id.hidely_create_new_passcode_btn);
            // Each pair is a passcode and the hint it must bring up: seven characters are too
            // short, ten lowercase letters are too simple, and P@ssw0rd is too simple despite
            // mixing four kinds of character.
            String[][] weak = {{"Ab1#xyz", g.getString(R.string.hidely_passcode_too_short)},
                    {"abcdefghij", g.getString(R.string.hidely_passcode_too_simple)},
                    {"P@ssw0rd", g.getString(R.string.hidely_passcode_too_simple)}};
            for (String[] w : weak) {
                pass.setText(w[0]);
                // Focus moves to the confirm field before it is filled, and the hint is read in
                // that state.
                confirm.requestFocus();
                confirm.setText(w[0]);
                assertEquals(w[0], w[1], hint.getText().toString());
                assertFalse(w[0], create.isEnabled());
            }
            // A strong passcode clears the hint, but Create stays disabled until the confirm field
            // matches.
            pass.setText(PASSCODE);
            confirm.requestFocus();
            assertEquals("", hint.getText().toString());
            assertFalse(create.isEnabled());
            confirm.setText(PASSCODE);
            assertTrue(create.isEnabled());
            create.performClick();
            // OK while the key is still being made shows a waiting dialog and holds back the
            // camera page.
            click(g, R.id.hidely_new_passcode_ok);
            wait = ShadowDialog.getLatestDialog();
            assertTrue(wait.isShowing());
            assertNull(g.findViewById(R.id.pager));
        }
        // Leaving the synchronized block lets the key thread run; the pager appears once the key
        // exists, and by then the dialog is gone.
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return g.findViewById(R.id.pager) != null;
            }
        });
        assertFalse(wait.isShowing());
        assertFalse(SettingsUtil.getIsFirstRun(g));
        assertTrue(SecretLib.verifyPassword(PASSCODE));
    }

    @Test
    public void laterStartUnlocksTheGalleryWithThePasscodeOnly() throws Exception {
        // Closing the first Gallery and re-running onCreate acts as a new start; the key made on
        // first run is still present.
        TestSupport.firstRun(PASSCODE).pause().stop().destroy();
        app().onCreate();
        assertTrue(SecretLib.isKeyGenerated());
        Gallery g = Robolectric.buildActivity(Gallery.class).setup().get();
        // Opening the thumbnail brings up the passcode lock instead of the gallery.
        click(g, R.id.thumb);
        View lock = g.findViewById(R.id.hidely_verify_passcode_layout);
        // Empty and wrong passcodes each have their own toast, and both leave the lock visible.
        assertEquals(g.getString(R.string.password_empty), submit(g, ""));
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertEquals(g.getString(R.string.password_incorrect), submit(g, WRONG));
        assertEquals(View.VISIBLE, lock.getVisibility());
        submit(g, PASSCODE);
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void settingsChangePasscodeKeepsPhotosReadable() throws Exception {
        Gallery g = TestSupport.firstRun(PASSCODE).get();
        byte[] jpeg = TestSupport.jpeg(64, 48, 0);
        // Written before the change, so the end of the test can prove that it still opens under
        // the new passcode.
        String photo = vaultFile("before.jpg", TestSupport.jpeg(32, 24, 0), jpeg);
        click(g, R.id.thumb);
        submit(g, PASSCODE);
        click(g, R.id.gallery_settings_btn);
        assertEquals("Version 1.2.0 (12)", ((TextView) g.findViewById(R.id.version)).getText().toString());
        click(g, R.id.hidely_invite_friend_btn);
        Intent invite = shadowOf(g).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(g.getString(R.string.hidely_invite_friend), invite.getStringExtra(Intent.EXTRA_TEXT));

        click(g, R.id.hidely_change_password);
        // A wrong passcode keeps the new-passcode fields from appearing; the right one shows them.
        submit(g, WRONG);
        assertNull(g.findViewById(R.id.hidely_new_passcode));
        submit(g, PASSCODE);
        String newPasscode = "Other$9876";
        type(g, R.id.hidely_new_passcode, newPasscode);
        type(g, R.id.hidely_new_passcode_confirm, newPasscode);
        click(g, R.id.hidely_create_new_passcode_btn);
        click(g, R.id.hidely_new_passcode_ok);
        // After OK the settings page is back.
        assertNotNull(g.findViewById(R.id.version));
        // a second change starts without the first one's confirm popup
        click(g, R.id.hidely_change_password);
        submit(g, newPasscode);
        assertEquals(View.INVISIBLE, g.findViewById(R.id.hidely_new_passcode_popup).getVisibility());
        click(g, R.id.hidely_create_password_back);
        click(g, R.id.hidely_settings_back);
        assertNotNull(g.findViewById(R.id.pager));
        assertEquals(View.GONE, g.findViewById(R.id.hidely_verify_passcode_layout).getVisibility());

        // init drops the unlocked state but keeps the key, so the old passcode is refused and the
        // photo stays closed until the new one is verified.
        SecretLib.init(app());
        assertFalse(SecretLib.verifyPassword(PASSCODE));
        assertNull(open(photo));
        assertTrue(SecretLib.verifyPassword(newPasscode));
        assertArrayEquals(jpeg, open(photo).originalJpeg);
    }

    /**
     * Records what onSubmit receives, so the test can tell whether the fragment accepted a
     * passcode.
     */
    public static class Probe extends HidelyVerifyPasswordFragment {
        String submitted;

        @Override
        protected void onSubmit(String passcode) {
            submitted = passcode;
        }
    }

    @Test
    public void verifyPasswordFragmentSubmitsRightPasscodeAndBackRemovesIt() throws Exception {
        keys();
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Probe f = new Probe();
        // Running the pending transaction makes the fragment's views exist before the first
        // submit.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        assertEquals(a.getString(R.string.password_empty), submit(a, ""));
        assertEquals(a.getString(R.string.password_incorrect), submit(a, WRONG));
        // Empty and wrong passcodes never reach onSubmit.
        assertNull(f.submitted);
        submit(a, PASSCODE);
        assertEquals(PASSCODE, f.submitted);
        // Back removes the fragment; the transaction is run before checking that the fragment and
        // its field are gone.
        click(a, R.id.hidely_verify_back);
        a.getSupportFragmentManager().executePendingTransactions();
        assertFalse(f.isAdded());
        assertNull(a.findViewById(R.id.hidely_verify_passcode));
    }

    @Test
    public void strengthLevels() {
        PasswordSecurityLevelChecker c = new PasswordSecurityLevelChecker(app());
        // Seven characters are SHORT even with four kinds of character, while eight characters of
        // only one kind are SIMPLE.
        assertEquals(SecurityLevel.SHORT, c.getPasswordLevel("Ab1#Ab1"));
        for (String s : new String[] {"12345678", "abcdefgh", "ABCDEFGH", "#$%&#$%&"}) {
            assertEquals(s, SecurityLevel.SIMPLE, c.getPasswordLevel(s));
        }
        // qwerty12 is COMMON, but Qwerty12 is GOOD, so the common check is case-sensitive;
        // Ab1#Ab1# shows that eight characters of four kinds suffice.
        assertEquals(SecurityLevel.COMMON, c.getPasswordLevel("qwerty12"));
        assertEquals(SecurityLevel.GOOD, c.getPasswordLevel("Ab1#Ab1#"));
        assertEquals(SecurityLevel.GOOD, c.getPasswordLevel("Qwerty12"));
    }

    @Test
    public void lockedVaultOpensOnlyWithTheRightPasscode() throws Exception {
        keys();
        byte[] fake = TestSupport.jpeg(32, 24, 0);
        byte[] jpeg = TestSupport.jpeg(64, 48, 0);
        String path = vaultFile("locked.jpg", fake, jpeg);
        // After init the key still exists, yet the original stays closed until the passcode is
        // verified.
        SecretLib.init(app());
        assertTrue(SecretLib.isKeyGenerated());
        assertNull(open(path));
        // The whole vault file decodes as a plain JPEG 32 pixels wide, the decoy's width, so an
        // ordinary viewer shows only the decoy.
        byte[] whole = Files.readAllBytes(new File(path).toPath());
        assertEquals(32, BitmapFactory.decodeByteArray(whole, 0, whole.length).getWidth());
        DecryptPicParam clear = new DecryptPicParam();
        // The decoy can be read without any passcode.
        assertTrue(SecretLib.GetDecPic(path, true, false, false, clear));
        assertArrayEquals(fake, clear.fakeJpeg);

        // A wrong passcode cannot be verified or used to change the passcode, another passcode
        // cannot set up the key again, and none of these unlock the file.
        assertFalse(SecretLib.verifyPassword(WRONG));
        assertFalse(SecretLib.changePassword(WRONG, "Other$9876"));
        assertFalse(SecretLib.setupKeyByPassword("Other$9876"));
        assertNull(open(path));
        assertTrue(SecretLib.verifyPassword(PASSCODE));
        DecryptPicParam p = open(path);
        assertArrayEquals(jpeg, p.previewJpeg);
        assertArrayEquals(jpeg, p.originalJpeg);
    }

    @Test
    public void nonVaultAndDamagedFilesDoNotOpen() throws Exception {
        keys();
        // A plain JPEG in the vault folder is not a vault file, and a missing path is refused as
        // well.
        String plain = HidelyProperties.FILE_CACHE_PATH + "plain.jpg";
        Files.write(new File(plain).toPath(), TestSupport.jpeg(64, 48, 0));
        assertNull(open(plain));
        assertNull(open(HidelyProperties.FILE_CACHE_PATH + "missing.jpg"));

        String damaged = vaultFile("damaged.jpg", TestSupport.jpeg(32, 24, 0), TestSupport.jpeg(64, 48, 0));
        // Flipping the lowest bit of the byte 40 from the end is enough for GetDecPic to refuse
        // the file.
        RandomAccessFile f = new RandomAccessFile(damaged, "rw");
        f.seek(f.length() - 40);
        int b = f.read();
        f.seek(f.length() - 40);
        f.write(b ^ 1);
        f.close();
        assertNull(open(damaged));
    }
}

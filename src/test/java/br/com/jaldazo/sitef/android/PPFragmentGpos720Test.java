/*
 * Checks that PPFragmentGpos720 calls its create-view listener each time a pinpad is shown, and
 * that its key map from key identifier to button view id fits the mode. The numeric pinpad maps 13
 * keys, and every id is found in the dialog's window. The function-only pinpad maps 3 keys and no
 * digit. Showing and hiding go through UiThreads.run, and the teardown clears the static pinpad
 * flag.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.UiThreads.run;
import static org.junit.Assert.*;

import android.app.Activity;

import br.com.setis.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PPFragmentGpos720Test {

    @After
    public void tearDown() {
        PPFragment.setPinpadVisible(false);
    }

    @Test
    public void createViewListenerRunsAndKeyMapHasDigitsOnlyWithNumberKeys() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PPFragmentGpos720 pp = PPFragmentGpos720.newInstance(activity, null, false);
        // A one-element array lets the lambda count its calls; it must read 1 after the first show
        // and 2 after the second.
        int[] created = {0};
        pp.setCreateViewListener(() -> created[0]++);

        run(() -> pp.showPinpadNumericOnly());
        assertEquals(1, created[0]);
        Map<IdentificacaoTeclaPIN, Integer> keys = pp.getTecladpMap();
        // Thirteen entries in numeric mode; five of them are matched below against the buttons
        // they belong to.
        assertEquals(13, keys.size());
        assertEquals(pp.btn0.getId(), (int) keys.get(IdentificacaoTeclaPIN.TECLA_0));
        assertEquals(pp.btn7.getId(), (int) keys.get(IdentificacaoTeclaPIN.TECLA_7));
        assertEquals(pp.btnConfirm.getId(), (int) keys.get(IdentificacaoTeclaPIN.TECLA_CONFIRMA));
        assertEquals(pp.btnCancel.getId(), (int) keys.get(IdentificacaoTeclaPIN.TECLA_CANCELA));
        assertEquals(pp.btnClear.getId(), (int) keys.get(IdentificacaoTeclaPIN.TECLA_VOLTA));
        // Each button id is found in the shown pinpad.
        for (int id : keys.values()) {
            assertNotNull(pp.getDialog().getWindow().getDecorView().findViewById(id));
        }

        // The pinpad is hidden before the function-only mode is shown, and after that show the
        // listener has run twice.
        run(() -> pp.hidePinpad());
        run(() -> pp.showPinpadFuncOnly());
        assertEquals(2, created[0]);
        keys = pp.getTecladpMap();
        // Only three keys remain in function-only mode, and digit 0 is not among them.
        assertEquals(3, keys.size());
        assertFalse(keys.containsKey(IdentificacaoTeclaPIN.TECLA_0));
    }
}

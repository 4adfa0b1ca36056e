/*
 * Sends commands through PPCompHost and checks what reaches the on-screen pinpad: DSP and DEX text
 * reshaped into lines, and a chip-card menu whose chosen label comes back in the GCR reply. Every
 * test starts with OPN. Each one ends by removing any card, closing, and clearing the static
 * pinpad flag, so no state carries over to the next test.
 */
package br.com.jaldazo.sitef.android;

import static br.com.jaldazo.sitef.android.PPCompHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import br.com.gertec.ppcomp.PPComp;

@RunWith(RobolectricTestRunner.class)
public class PPFragmentGpos700Test {
    private PPCompHost host;

    @Before
    public void open() {
        host = new PPCompHost();
        assertEquals("OPN000000", host.call("OPN"));
    }

    @After
    public void close() {
        PPComp.removeCard();
        host.call("CLO", "");
        PPFragment.setPinpadVisible(false);
    }

    @Test
    public void displayCallbacksShowAndClearText() {
        assertEquals("DSP000000", host.call("DSP", "PASSE OU INSIRA O CARTAO        "));
        // The 32 characters are split into two lines of 16, so the newline falls right after
        // "PASSE OU INSIRA ".
        assertEquals("PASSE OU INSIRA \nO CARTAO        ", last());
        host.call("DEX", "LINHA 1\rLINHA 2");
        assertEquals("LINHA 1\nLINHA 2", last());
        host.call("DSP", " ");
        // A single blank clears the display to an empty string.
        assertEquals("", last());
    }

    @Test
    public void menuReturnsItemChosen() {
        PPComp.presentCard(true, null, TRACK2, "CREDITO", "DEBITO");
        assertNull(host.send("GCR", GCR_IN));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // send returned null while GCR waited on the menu; after item 1 is clicked, the chosen
        // label, padded to 16 characters, sits at offsets 263 to 279 of the reply.
        assertEquals("DEBITO          ", host.reply(5000).substring(263, 279));
    }

    private String last() {
        // The most recent text the host recorded; fails if nothing has been shown yet.
        return host.shown.get(host.shown.size() - 1);
    }
}

/*
 * Adds two things to the PPFragment keypad screen: a callback that runs each time its view is
 * built, and a table that maps the pin pad library's key identifiers to the view ids of the
 * on-screen buttons. Create it with newInstance, then register a listener with
 * setCreateViewListener before the view is created.
 */
package br.com.jaldazo.sitef.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.setis.gertec.bibliotecapinpad.definicoes.IdentificacaoTeclaPIN;

import java.util.HashMap;
import java.util.Map;

public class PPFragmentGpos720 extends PPFragment {

    /**
     * Lets the host find out when the view exists, which is when the button ids can be read.
     */
    interface ppFragmentListener {
        void onCreateViewListener();
    }

    // Instance variables
    private ppFragmentListener ppFragmentListener;

    // Factory method
    public static PPFragmentGpos720 newInstance(
                            Activity activity,
                            PPMessageHandler mPPMessageHandler,
                            boolean showNumberKeys) {
        PPFragmentGpos720 fragment = new PPFragmentGpos720();
        // init receives the same arguments a constructor would take, because the fragment is built
        // with the no-argument constructor.
        fragment.init(activity, mPPMessageHandler, showNumberKeys);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Call the listener
        ppFragmentListener.onCreateViewListener();

        return rootView;
    }

    /**
     * onCreateView calls this listener with no null check, so a listener must be set before the
     * fragment's view is created.
     */
    public void setCreateViewListener(ppFragmentListener listener)
    {
        this.ppFragmentListener = listener;
    }

    /**
     * Reads the ids of the inherited button fields, so call it only after those fields are set.
     */
    public Map<IdentificacaoTeclaPIN, Integer> getTecladpMap() {
        Map<IdentificacaoTeclaPIN, Integer> teclasGertec;
        teclasGertec = new HashMap<>();

        // When this is false, the map holds only the three function keys, and the digit keys are
        // left unmapped.
        if (getShowNumberKeys()) {
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_0, btn0.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_1, btn1.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_2, btn2.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_3, btn3.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_4, btn4.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_5, btn5.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_6, btn6.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_7, btn7.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_8, btn8.getId());
            teclasGertec.put(IdentificacaoTeclaPIN.TECLA_9, btn9.getId());
        }

        teclasGertec.put(IdentificacaoTeclaPIN.TECLA_CONFIRMA, btnConfirm.getId());
        teclasGertec.put(IdentificacaoTeclaPIN.TECLA_CANCELA,  btnCancel.getId());
        // The back key identifier is mapped to the clear button.
        teclasGertec.put(IdentificacaoTeclaPIN.TECLA_VOLTA, btnClear.getId());

        return teclasGertec;
    }
}

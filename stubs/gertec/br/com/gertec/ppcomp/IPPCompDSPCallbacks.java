/*
 * Stand-in for IPPCompDSPCallbacks of the Gertec PPComp SDK: the display the pinpad draws on,
 * as PPFragmentGpos700 implements it.
 */
package br.com.gertec.ppcomp;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public interface IPPCompDSPCallbacks {
    void Clear();

    void Text(long lFlags, String sText1, String sText2);

    int MenuStart(String sTitle, AtomicLong lFlags);

    int MenuShow(long lFlags, List<String> saOpts, int iOptSel);
}

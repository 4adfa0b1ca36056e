/*
 * Stand-in for the Positivo SDK's Tables: the EMV tables of one acquirer, loaded into the pinpad.
 * The pinpad here uses the AID records to choose the card application; the other fields are taken
 * and not used.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad;

import java.util.List;

public class Tables {
    final List<AidTable> aids;
    final List<CapkTable> capks;
    final List<RevokedCertTable> revoked;

    public Tables(List<AidTable> aids, List<CapkTable> capks, List<RevokedCertTable> revoked) {
        this.aids = aids;
        this.capks = capks;
        this.revoked = revoked;
    }

    public static class AidTable {
        int acquirerId, cardAppType;
        String aidIndex, aid, defaultLabel;

        public int getAcquirerId() {
            return acquirerId;
        }

        public static class Builder {
            private final AidTable t = new AidTable();

            public Builder setAcquirerId(int v) { t.acquirerId = v; return this; }
            public Builder setAidIndex(String v) { t.aidIndex = v; return this; }
            public Builder setAid(String v) { t.aid = v; return this; }
            public Builder setCardAppType(int v) { t.cardAppType = v; return this; }
            public Builder setDefaultLabel(String v) { t.defaultLabel = v.trim(); return this; }
            public Builder setCardAppVer1(String v) { return this; }
            public Builder setCardAppVer2(String v) { return this; }
            public Builder setCardAppVer3(String v) { return this; }
            public Builder setTermCountryCode(int v) { return this; }
            public Builder setTransactionCurrencyCode(int v) { return this; }
            public Builder setTransactionCurrencyExponent(int v) { return this; }
            public Builder setMerchantId(String v) { return this; }
            public Builder setMerchantCategoryCode(int v) { return this; }
            public Builder setTermId(String v) { return this; }
            public Builder setTermCapab(String v) { return this; }
            public Builder setAdditionalTermCapab(String v) { return this; }
            public Builder setTermType(int v) { return this; }
            public Builder setTermDefaultActionCode(String v) { return this; }
            public Builder setTermDenialActionCode(String v) { return this; }
            public Builder setTermOnlineActionCode(String v) { return this; }
            public Builder setTermFloorLimit(int v) { return this; }
            public Builder setTransactionCatCode(char v) { return this; }
            public Builder setCtlsAction(char v) { return this; }
            public Builder setCtlsMode(char v) { return this; }
            public Builder setCtlsTransacLimit(int v) { return this; }
            public Builder setCtlsFloorLimit(int v) { return this; }
            public Builder setCtlsCvmReqLimit(int v) { return this; }
            public Builder setMagStripeAppVerNo(String v) { return this; }
            public Builder setAidPriority(int v) { return this; }
            public Builder setTdol(String v) { return this; }
            public Builder setDdol(String v) { return this; }
            public Builder setTermCtlsDefaultActionCode(String v) { return this; }
            public Builder setTermCtlsDenialActionCode(String v) { return this; }
            public Builder setTermCtlsOnlineActionCode(String v) { return this; }
            public Builder setCtlsTerminalCapabilities(String v) { return this; }
            public Builder setMobcvm(char v) { return this; }
            public Builder setCtlsAdditionalTerminalCapabilities(String v) { return this; }
            public Builder setCtlsTransactionLimitMobile(int v) { return this; }
            public Builder setCtlsIssuerScriptSupport(int v) { return this; }

            public AidTable build() {
                return t;
            }
        }
    }

    public static class CapkTable {
        int acquirerId;
        String capkIndex, rid, keyExp, keyMod;

        public int getAcquirerId() {
            return acquirerId;
        }

        public static class Builder {
            private final CapkTable t = new CapkTable();

            public Builder setAcquirerId(int v) { t.acquirerId = v; return this; }
            public Builder setCapkIndex(String v) { t.capkIndex = v; return this; }
            public Builder setRid(String v) { t.rid = v; return this; }
            public Builder setKeyExp(String v) { t.keyExp = v; return this; }
            public Builder setKeyMod(String v) { t.keyMod = v; return this; }
            public Builder setUseChecksum(boolean v) { return this; }
            public Builder setChecksum(String v) { return this; }

            public CapkTable build() {
                return t;
            }
        }
    }

    public static class RevokedCertTable {
        int acquirerId;
        String capkIndex, rid, certSerialNumber;

        public int getAcquirerId() {
            return acquirerId;
        }

        public static class Builder {
            private final RevokedCertTable t = new RevokedCertTable();

            public Builder setAcquirerId(int v) { t.acquirerId = v; return this; }
            public Builder setCapkIndex(String v) { t.capkIndex = v; return this; }
            public Builder setRid(String v) { t.rid = v; return this; }
            public Builder setCertSerialNumber(String v) { t.certSerialNumber = v; return this; }

            public RevokedCertTable build() {
                return t;
            }
        }
    }
}

/*
 * Stand-in for the Positivo SDK's Card: a card as the pinpad read it. The example or test makes
 * the card it presents to the pinpad (Pinpad.presentCard): its tracks, and for a chip its
 * applications, chip data (EMV tags) and the offline PIN the chip checks. The other fields are
 * read from these: PAN and expiry from track 2, name from track 1, label from tag 50.
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad.card;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class Card {
    public enum CardType { MAGSTRIPE, ICC, CTLS_MSD, CTLS_EMV }

    private final CardType type;
    private final String track1, track2, track3;
    private final String offlinePin;
    private final Map<String, String> applications = new LinkedHashMap<>();
    private final Map<String, String> tags = new LinkedHashMap<>();

    /** offlinePin: null if the chip asks for none. */
    public Card(CardType type, String track1, String track2, String track3, String offlinePin) {
        this.type = type;
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
        this.offlinePin = offlinePin;
    }

    /** A chip application: AID (hex) and its label. */
    public Card addApplication(String aid, String label) {
        applications.put(aid, label);
        return this;
    }

    /** A chip data element: tag and value, both hex. */
    public Card setTag(String tag, String value) {
        tags.put(tag, value);
        return this;
    }

    public Map<String, String> getApplications() { return applications; }
    public String getTag(String tag) { return tags.get(tag); }
    public String getOfflinePin() { return offlinePin; }
    public CardType getType() { return type; }
    public String getTrack1() { return track1; }
    public String getTrack2() { return track2; }
    public String getTrack3() { return track3; }

    public String getPan() {
        return track2 == null ? null : track2.split("[=D]")[0];
    }

    public String getLabel() {
        String hex = tags.get("50");
        if (hex == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        return sb.toString();
    }

    public int getPanSeqNo() {
        return tags.containsKey("5F34") ? Integer.parseInt(tags.get("5F34")) : 0;
    }

    public String getCardHolderName() {
        return track1 == null || !track1.contains("^") ? null : track1.split("\\^")[1].trim();
    }

    public int getIssuerCountryCode() {
        return tags.containsKey("5F28") ? Integer.parseInt(tags.get("5F28")) : 0;
    }

    /** The last day of the month that track 2 gives (YYMM after the separator). */
    public Date getCardExpirationDate() {
        if (track2 == null || track2.split("[=D]").length < 2) return null;
        String yymm = track2.split("[=D]")[1];
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4)) - 1, 1);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }
}

/*
 * Stand-in for the Positivo SDK's Pinpad: a plain simulated pinpad device. It keeps the device's
 * state (keys, tables per acquirer, the card presented, the transaction) and answers through the
 * IPinpadCallback, on a thread of its own, what a device computes from its inputs. PIN blocks are
 * cleartext ISO 9564 format 0; data is encrypted with 3DES under a key made from the key index.
 * The example or test plays the device's owner and the cardholder through the members marked
 * "Simulation".
 * Written from the calls in PPAbecsLib and IPinpadCallbackImpl.
 */
package br.com.positivo.api.pinpad;

import android.graphics.Rect;

import br.com.positivo.api.Device;
import br.com.positivo.api.IPinpadCallback;
import br.com.positivo.api.Prompt;
import br.com.positivo.api.ReturnCodes;
import br.com.positivo.api.pinpad.card.Card;
import br.com.positivo.api.pinpad.input.CheckEventInput;
import br.com.positivo.api.pinpad.input.EncryptDataInput;
import br.com.positivo.api.pinpad.input.FinishChipInput;
import br.com.positivo.api.pinpad.input.GetCardInput;
import br.com.positivo.api.pinpad.input.GetPINInput;
import br.com.positivo.api.pinpad.input.GoOnChipInput;
import br.com.positivo.api.pinpad.output.CheckEventOutput;
import br.com.positivo.api.pinpad.output.CheckEventOutput.Event;
import br.com.positivo.api.pinpad.output.EncryptDataOutput;
import br.com.positivo.api.pinpad.output.FinishChipOutput;
import br.com.positivo.api.pinpad.output.GetCardOutput;
import br.com.positivo.api.pinpad.output.GetPINOutput;
import br.com.positivo.api.pinpad.output.GoOnChipOutput;
import br.com.positivo.api.pinpad.output.GoOnChipOutput.AnalysisDecision;
import br.com.positivo.api.pinpad.output.KeyMapOutput;
import br.com.positivo.api.pinpad.output.KsnDataOutput;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static br.com.positivo.api.ReturnCodes.CANCEL;
import static br.com.positivo.api.ReturnCodes.OK;
import static br.com.positivo.api.ReturnCodes.TIMEOUT;
import static br.com.positivo.api.pinpad.output.KeyMapOutput.DUKPT_DATA;
import static br.com.positivo.api.pinpad.output.KeyMapOutput.DUKPT_PIN;
import static br.com.positivo.api.pinpad.output.KeyMapOutput.MK_DATA;
import static br.com.positivo.api.pinpad.output.KeyMapOutput.MK_PIN;

public class Pinpad {
    /** Simulation: the hardware model (L100/L400 custom virtual pinpad, L3 keys, L200 SDK keypad). */
    public static volatile String hardwareModel = "L400";
    /** Simulation: the pinpad made last. */
    public static volatile Pinpad current;

    private final IPinpadCallback callback;
    private final TreeMap<Integer, Integer> keys = new TreeMap<>();
    private final Map<Integer, Tables> tables = new HashMap<>();
    private final Map<Integer, String> versions = new HashMap<>();
    private final LinkedList<Character> pressed = new LinkedList<>();
    private final Map<String, String> txn = new HashMap<>();
    private List<Rect> coordinates = new ArrayList<>();
    private Card swiped, inserted, tapped, card;
    private int ksnCounter;
    private Thread worker;
    private ReturnCodes pinEnd;

    public Pinpad(IPinpadCallback callback) {
        this.callback = callback;
        current = this;
    }

    /** Simulation: loads a key at the index, of the kinds given (KeyMapOutput.MK_PIN etc.). */
    public synchronized void loadKey(int index, int kinds) {
        keys.merge(index, kinds, (a, b) -> a | b);
    }

    /** Simulation: swipes a magnetic card, inserts a chip card or taps a contactless one. */
    public synchronized void presentCard(Card c) {
        if (c.getType() == Card.CardType.MAGSTRIPE) swiped = c;
        else if (c.getType() == Card.CardType.ICC) inserted = c;
        else tapped = c;
        notifyAll();
    }

    /** Simulation: takes the inserted chip card out. */
    public synchronized void withdrawCard() {
        inserted = null;
        notifyAll();
    }

    /** Simulation: a key of the device: '0'..'9', 'E' enter, 'B' clear, 'C' cancel. */
    public synchronized void pressKey(char key) {
        pressed.add(key);
        notifyAll();
    }

    /** Simulation: a touch on the screen, read at the keys' rectangles (custom virtual pinpad). */
    public void touch(int x, int y) {
        synchronized (coordinates) {
            for (int i = 0; i < coordinates.size(); i++) {
                if (coordinates.get(i).contains(x, y)) pressKey("0123456789CBE".charAt(i));
            }
        }
    }

    public Device getDeviceInfo() {
        String model = hardwareModel;
        // The serial number here comes from the model name's hash, so every simulated device of
        // one model shares it, where a real pinpad reports its own serial. Only model L3 lacks
        // contactless.
        return new Device(model, String.format("%08X", model.hashCode()), !model.equals("L3"));
    }

    /** The custom virtual pinpad's keys: the rectangles of 0 to 9, cancel, clear and enter. */
    public void onAttachCoordinates(List<Rect> coordinates) {
        this.coordinates = coordinates;
    }

    public ReturnCodes connectDevice() {
        // Nothing is opened here and the call always gives OK, where the SDK has to reach the
        // device and can get no answer.
        return OK;
    }

    public ReturnCodes disconnectDevice() {
        // Nothing is closed here and the call always gives OK, whatever the state of any running
        // operation.
        return OK;
    }

    /** Stops the operation running; it reports nothing more. */
    public ReturnCodes abort() {
        Thread w;
        synchronized (this) {
            w = worker;
            worker = null;
        }
        if (w != null && w != Thread.currentThread()) {
            w.interrupt();
            try {
                w.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return OK;
    }

    public void getKeyInfo(int fromIndex) {
        List<KeyMapOutput> l = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Integer, Integer> k : keys.tailMap(fromIndex).entrySet()) {
                l.add(new KeyMapOutput(OK, k.getKey(), k.getValue()));
            }
        }
        if (l.isEmpty()) l.add(new KeyMapOutput(ReturnCodes.EXECERR, 0, 0));
        later(() -> callback.onKeyMap(l));
    }

    public void getDUKPT(int index) {
        String ksn = hasKey(index, DUKPT_PIN) ? ksn(index) : "";
        later(() -> callback.onKsnDataOutput(new KsnDataOutput(ksn)));
    }

    public synchronized String getTablesVersion(int acquirerId) {
        return versions.getOrDefault(acquirerId, "0000000000");
    }

    /** The version is 10 digits; the device refuses another (INVPARM) and reports nothing. */
    public ReturnCodes loadTables(Tables t, String version, int acquirerId) {
        if (!version.matches("\\d{10}")) return ReturnCodes.INVPARM;
        synchronized (this) {
            tables.put(acquirerId, t);
            versions.put(acquirerId, version);
        }
        later(() -> callback.onTablesLoaded(OK));
        return OK;
    }

    /** Acquirer 0 clears all. */
    public void clearTables(int acquirerId) {
        synchronized (this) {
            if (acquirerId == 0) {
                tables.clear();
                versions.clear();
            }
            tables.remove(acquirerId);
            versions.remove(acquirerId);
        }
        later(() -> callback.onClearTablesCompleted(OK));
    }

    public ReturnCodes checkEvent(CheckEventInput in) {
        return start(() -> {
            CheckEventOutput out = await(() -> event(in), in.timeout);
            callback.onCheckEvent(out != null ? out : new CheckEventOutput(TIMEOUT, null));
        });
    }

    private CheckEventOutput event(CheckEventInput in) {
        Character k = in.keyPress ? pressed.poll() : null;
        if (k != null && "EBC".indexOf(k) >= 0) {
            return new CheckEventOutput(OK, k == 'E' ? Event.OK : k == 'B' ? Event.CLEAR : Event.CANCEL);
        }
        Card c = swiped;
        if (in.magstripe && c != null) {
            swiped = null;
            return new CheckEventOutput(OK, Event.MAGSTRIPE, c.getTrack1(), c.getTrack2(), c.getTrack3());
        }
        if (in.insertIcc && inserted != null) return new CheckEventOutput(OK, Event.ICC_INSERTED);
        if (in.removeIcc && inserted == null) return new CheckEventOutput(OK, Event.ICC_REMOVED);
        if (in.ctls && tapped != null) return new CheckEventOutput(OK, Event.CTLS_DETECTED);
        return null;
    }

    public ReturnCodes getCard(GetCardInput in) {
        return start(() -> {
            if (in.contactlessEnabled) callback.onTurnOnLeds(true, false, false, false);
            callback.onUiNotify(0, in.contactlessEnabled ? "APROXIME, INSIRA OU PASSE O CARTAO" : "INSIRA OU PASSE O CARTAO");
            Card c = await(() -> takeCard(in.contactlessEnabled), in.timeout);
            if (c == null) {
                callback.onGetCardCompleted(new GetCardOutput(TIMEOUT, null, null, 0, null));
                return;
            }
            synchronized (this) {
                txn.clear();
                txn.put("9F02", String.format(Locale.US, "%012d", in.transactionAmount));
                txn.put("9F03", String.format(Locale.US, "%012d", in.cashbackAmount));
                txn.put("5F2A", String.format(Locale.US, "%04d", in.transactionCurrency));
                txn.put("9C", in.transactionType);
                if (in.transactionDate != null) txn.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(in.transactionDate));
            }
            if (c.getType() == Card.CardType.MAGSTRIPE || c.getType() == Card.CardType.CTLS_MSD) {
                callback.onGetCardCompleted(new GetCardOutput(OK, c, null, in.cardAppType, null));
                return;
            }
            // The card's applications that the tables loaded for the acquirer (and list) asked know.
            List<Tables.AidTable> found = new ArrayList<>();
            List<String> apps = new ArrayList<>();
            synchronized (this) {
                for (String aid : c.getApplications().keySet()) {
                    for (Tables t : tables.values()) {
                        for (Tables.AidTable a : t.aids) {
                            if (aid.equals(a.aid) && (in.acquirerId == 0 || in.acquirerId == a.acquirerId)
                                    && (in.acqIndexList == null || in.acqIndexList.contains(String.format(Locale.US, "%02d%s", a.acquirerId, a.aidIndex)))) {
                                found.add(a);
                                if (!apps.contains(aid)) apps.add(aid);
                            }
                        }
                    }
                }
            }
            if (apps.isEmpty()) {
                callback.onGetCardCompleted(new GetCardOutput(ReturnCodes.EXECERR, null, null, 0, null));
                return;
            }
            int chosen = 0;
            if (apps.size() > 1) {
                final int[] option = {-1};
                List<String> labels = new ArrayList<>();
                for (String aid : apps) labels.add(c.getApplications().get(aid));
                callback.onUiPrompt(new Prompt("SELECIONE", labels, 30, o -> option[0] = o));
                if (option[0] < 0 || option[0] >= apps.size()) {
                    callback.onGetCardCompleted(new GetCardOutput(CANCEL, null, null, 0, null));
                    return;
                }
                chosen = option[0];
            }
            String aid = apps.get(chosen);
            StringBuilder acqIndexList = new StringBuilder();
            int appType = in.cardAppType;
            for (Tables.AidTable a : found) {
                if (a.aid.equals(aid)) {
                    acqIndexList.append(String.format(Locale.US, "%02d%s", a.acquirerId, a.aidIndex));
                    appType = a.cardAppType;
                }
            }
            c.setTag("4F", aid).setTag("50", hex(c.getApplications().get(aid).getBytes(StandardCharsets.ISO_8859_1)));
            synchronized (this) {
                card = c;
            }
            callback.onGetCardCompleted(new GetCardOutput(OK, c, acqIndexList.toString(), appType, emv(c, in.listTagsEMV)));
        });
    }

    private Card takeCard(boolean ctls) {
        Card c = swiped != null ? swiped : inserted != null ? inserted : ctls ? tapped : null;
        if (c == swiped) swiped = null;
        if (c == tapped) tapped = null;
        return c;
    }

    public ReturnCodes goOnChip(GoOnChipInput in) {
        Card c;
        synchronized (this) {
            c = card;
        }
        if (c == null) return ReturnCodes.EXECERR;
        if (in.algorithm != null && !hasKey(in.keyIndex, pinKind(in.algorithm))) return ReturnCodes.ERRKEY;
        return start(() -> {
            String pinBlock = null, ksn = null;
            boolean offlinePin = false, denied = false;
            if (in.algorithm != null) {
                String pin = readPin(true, in.transactionAmount, 4, 12, in.timeout);
                if (pin == null) {
                    callback.onGoOnChipCompleted(new GoOnChipOutput(pinEnd, null, false, false, null, null, null));
                    return;
                }
                pinBlock = pinBlock(pin, c.getPan());
                if (in.algorithm == GetPINInput.Algorithm.DUKPT_3DES) ksn = ksn(in.keyIndex);
            } else if (c.getOfflinePin() != null) {
                // The chip checks the PIN: a wrong one is told and typed again, three at most.
                for (int tries = 3; !offlinePin && !denied; ) {
                    String pin = readPin(tries == 3, in.transactionAmount, 4, 12, in.timeout);
                    if (pin == null) {
                        callback.onGoOnChipCompleted(new GoOnChipOutput(pinEnd, null, false, false, null, null, null));
                        return;
                    }
                    offlinePin = pin.equals(c.getOfflinePin());
                    denied = !offlinePin && --tries == 0;
                    if (offlinePin) callback.onUiNotify(8, "SENHA VERIFICADA");
                    else if (!denied) callback.onUiNotify(tries == 1 ? 6 : 5, tries == 1 ? "ULTIMA TENTATIVA" : "TENTE NOVAMENTE");
                }
            }
            boolean online = pinBlock != null || in.forceOnline || in.transactionAmount > in.terminalFloorLimit;
            AnalysisDecision decision = denied ? AnalysisDecision.DENIED : online ? AnalysisDecision.ONLINE_APROVAL_REQUIRED : AnalysisDecision.APPROVED_OFFLINE;
            synchronized (this) {
                txn.put("9F02", String.format(Locale.US, "%012d", in.transactionAmount));
                txn.put("9F03", String.format(Locale.US, "%012d", in.cashbackAmount));
                txn.put("9F27", denied ? "00" : online ? "80" : "40");
                txn.put("9F26", cryptogram(c));
            }
            boolean signature = in.algorithm == null && c.getOfflinePin() == null;
            callback.onGoOnChipCompleted(new GoOnChipOutput(OK, decision, signature, offlinePin, pinBlock, ksn, emv(c, in.listTagsEMV)));
        });
    }

    public ReturnCodes finishChip(FinishChipInput in) {
        Card c;
        synchronized (this) {
            c = card;
            card = null;
        }
        if (c == null) return ReturnCodes.EXECERR;
        return start(() -> {
            boolean approved = in.commResult == FinishChipInput.CommResult.HOST_TRANSACTION_APPROVED && "00".equals(in.arc);
            synchronized (this) {
                if (in.arc != null) txn.put("8A", hex(in.arc.getBytes(StandardCharsets.ISO_8859_1)));
                txn.put("9F27", approved ? "40" : "00");
                txn.put("9F26", cryptogram(c));
            }
            callback.onFinishChipCompleted(new FinishChipOutput(OK, approved, emv(c, in.tagsEmv)));
        });
    }

    public ReturnCodes getPIN(GetPINInput in) {
        if (in.algorithm != null && !hasKey(in.keyIndex, pinKind(in.algorithm))) return ReturnCodes.ERRKEY;
        return start(() -> {
            String pin = readPin(true, 0, in.minLength, in.maxLength, 0);
            String ksn = pin != null && in.algorithm == GetPINInput.Algorithm.DUKPT_3DES ? ksn(in.keyIndex) : null;
            callback.onGetPINCompleted(new GetPINOutput(pin == null ? pinEnd : OK, pin == null ? null : pinBlock(pin, in.pan), ksn));
        });
    }

    public ReturnCodes removeCard() {
        return start(() -> {
            if (await(() -> inserted, -1) != null) callback.onUiNotify(1, "RETIRE O CARTAO");
            await(() -> inserted == null ? Boolean.TRUE : null, 0);
            synchronized (this) {
                card = null;
            }
            callback.onUiNotify(9, "");
        });
    }

    public ReturnCodes encryptData(EncryptDataInput in) {
        boolean dukpt = in.algorithm.name().startsWith("DUKPT");
        if (!hasKey(in.keyIndex, dukpt ? DUKPT_DATA : MK_DATA)) return ReturnCodes.ERRKEY;
        if (in.data == null || in.data.length() % 16 != 0) return ReturnCodes.INVPARM;
        String ksn = dukpt ? ksn(in.keyIndex) : null;
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest((in.keyIndex + ":" + in.workingKey + ":" + ksn).getBytes(StandardCharsets.ISO_8859_1));
            boolean cbc = in.algorithm.name().endsWith("CBC");
            Cipher cipher = Cipher.getInstance(cbc ? "DESede/CBC/NoPadding" : "DESede/ECB/NoPadding");
            SecretKeySpec k = new SecretKeySpec(key, 0, 24, "DESede");
            if (cbc) cipher.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(unhex(in.iv != null ? in.iv : "0000000000000000")));
            else cipher.init(Cipher.ENCRYPT_MODE, k);
            String out = hex(cipher.doFinal(unhex(in.data)));
            later(() -> callback.onEncryptDataCompleted(new EncryptDataOutput(OK, out, ksn)));
            return OK;
        } catch (Exception e) {
            return ReturnCodes.INVPARM;
        }
    }

    // ---- the device's work ---------------------------------------------------------------------

    private interface Op {
        void run() throws InterruptedException;
    }

    /** Runs an operation on a thread of its own, in place of the one running. */
    private ReturnCodes start(Op op) {
        abort();
        Thread t = new Thread(() -> {
            try {
                op.run();
            } catch (InterruptedException e) {
                // Aborted.
            }
        }, "pinpad");
        synchronized (this) {
            worker = t;
        }
        t.start();
        return OK;
    }

    private void later(Runnable r) {
        new Thread(r, "pinpad-answer").start();
    }

    /** Waits for what event gives (not null) for the seconds given (0: no limit; -1: no wait). */
    private synchronized <T> T await(Supplier<T> event, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        T t;
        while ((t = event.get()) == null && seconds >= 0) {
            long left = end - System.currentTimeMillis();
            if (seconds > 0 && left <= 0) break;
            wait(seconds > 0 ? left : 0);
        }
        return t;
    }

    /** Typed digits up to enter, each told by onUiNotifyPINEntry; null on cancel or time-out (pinEnd). */
    private String readPin(boolean first, long amount, int min, int max, int seconds) throws InterruptedException {
        if (first) {
            synchronized (this) {
                pressed.clear();
            }
            callback.onUiNotify(7, "DIGITE A SENHA");
        }
        StringBuilder pin = new StringBuilder();
        while (true) {
            Character k = await(pressed::poll, seconds);
            if (k == null || k == 'C') {
                pinEnd = k == null ? TIMEOUT : CANCEL;
                return null;
            }
            if (k == 'E' && pin.length() >= min) return pin.toString();
            if (k == 'B') pin.setLength(0);
            else if (Character.isDigit(k) && pin.length() < max) pin.append(k);
            callback.onUiNotifyPINEntry(4, "", amount, pin.length());
        }
    }

    private static int pinKind(GetPINInput.Algorithm algorithm) {
        return algorithm == GetPINInput.Algorithm.DUKPT_3DES ? DUKPT_PIN : MK_PIN;
    }

    private synchronized boolean hasKey(int index, int kind) {
        return (keys.getOrDefault(index, 0) & kind) != 0;
    }

    /** The next KSN of the DUKPT key: key set (index) and transaction counter. */
    private synchronized String ksn(int index) {
        return String.format(Locale.US, "FFFF%06X%010X", index, ++ksnCounter);
    }

    /** ISO 9564 format 0: PIN field XOR the 12 PAN digits before the check digit. */
    static String pinBlock(String pin, String pan) {
        String pinField = ("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16);
        String digits = pan == null ? "" : pan.replaceAll("\\D", "");
        digits = "000000000000" + (digits.isEmpty() ? "" : digits.substring(0, digits.length() - 1));
        long panField = Long.parseLong(digits.substring(digits.length() - 12), 16);
        return String.format("%016X", Long.parseUnsignedLong(pinField, 16) ^ panField);
    }

    private String cryptogram(Card c) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((c.getPan() + txn).getBytes(StandardCharsets.ISO_8859_1))).substring(0, 16);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The tags asked, as TLV (hex), from the transaction and the card; tags unknown are left out. */
    private synchronized String emv(Card c, List<String> wanted) {
        if (wanted == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String tag : wanted) {
            String v = txn.containsKey(tag) ? txn.get(tag) : c.getTag(tag);
            if (v != null) sb.append(tag).append(v.length() > 254 ? "81" : "").append(String.format("%02X", v.length() / 2)).append(v);
        }
        return sb.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}

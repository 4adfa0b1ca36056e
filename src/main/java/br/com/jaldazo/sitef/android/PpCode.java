package br.com.jaldazo.sitef.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Ties each constant to a fixed numeric code and maps codes back to constants. Declaration order
 * affects only ordinal() and values(); every lookup and comparison goes through code.
 */
enum PpCode {
    /**
     * Sentinel that valueOf(int) returns for any code with no constant. -1 lies outside every
     * assigned range, so it cannot collide with a real code. It is also in the lookup map, so
     * valueOf(-1) returns it too.
     */
    PP_UNKNOWN        (-1), //unknown value

    /**
     * Codes from 0x8001 upward come in runs of 0x10 with unassigned gaps between them, for example
     * 0x800B..0x800F and 0x8017..0x801F. Any code that falls in a gap resolves to PP_UNKNOWN.
     */
    PP_SERNUM         (0x8001), // ASCII string
    PP_PARTNBR        (0x8002), // ASCII string
    PP_MODEL          (0x8003), // ASCII string
    PP_MNNAME         (0x8004), // ASCII string
    PP_CAPAB          (0x8005), // ASCII string
    PP_SOVER          (0x8006), // ASCII string
    PP_SPECVER        (0x8007), // ASCII string
    PP_MANVERS        (0x8008), // ASCII string
    PP_APPVERS        (0x8009), // ASCII string
    PP_GENVERS        (0x800A), // ASCII string

    PP_KRNLVER        (0x8010), // ASCII string
    PP_CTLSVER        (0x8011), // ASCII string
    PP_MCTLSVER       (0x8012), // ASCII string
    PP_VCTLSVER       (0x8013), // ASCII string
    PP_AECTLSVER      (0x8014), // ASCII string
    PP_DPCTLSVER      (0x8015), // ASCII string
    PP_PUREVER        (0x8016), // ASCII string

    PP_DSPTXTSZ        (0x8020), // ASCII string (4x8)
    PP_DSPGRSZ         (0x8021), // ASCII string (128x64)
    PP_MFSUP           (0x8022), // ASCII string

    PP_MKDESP          (0x8030), // correspond to pp pp_MKLKey(tabindex, tabdesc) - plain; message is binary
    PP_MKDESD          (0x8031), // correspond to pp pp_MKLKey(tabindex, tabdesc) - dukpt; message is binary
    PP_MKTDESP         (0x8032), // correspond to pp pp_MKLKey(tabindex, tabdesc) - plain; message is binary
    PP_MKTDESD         (0x8033), // correspond to pp pp_MKLKey(tabindex, tabdesc) - dukpt; message is binary
    PP_DKPTDESP        (0x8034), // correspond to pp pp_DKPTLKey(tabindex) - plain; message is binary
    PP_DKPTTDESP       (0x8035), // correspond to pp pp_DKPTLKey(tabindex) - plain; with InjectResult (binary)
    PP_DKPTTDESD       (0x8036), // correspond to pp pp_DKPTLKey(tabindex) - dukpt; with InjectResult (binary)

    PP_EVENT           (0x8040), // 1=mag
    PP_TRK1INC         (0x8041), // 1=YES/TRUE/VALID/OK
    PP_TRK2INC         (0x8042), // 1=YES/TRUE/VALID/OK
    PP_TRK3INC         (0x8043), // 1=YES/TRUE/VALID/OK
    PP_TRACK1          (0x8044), // ASCII string
    PP_TRACK2          (0x8045), // ASCII string
    PP_TRACK3          (0x8046), // ASCII string
    PP_TRK1KSN         (0x8047), // ASCII string
    PP_TRK2KSN         (0x8048), // ASCII string
    PP_TRK3KSN         (0x8049), // ASCII string
    PP_ENCPAN          (0x804A), // ASCII string (Plain)
    PP_ENCPANKSN       (0x804B), // ASCII string (KSN for DUKPT)
    PP_KSN             (0x804C), // ASCII string (complete KSN before Data Encryption)
    PP_VALUE           (0x804D), // integer value
    PP_DATAOUT         (0x804E), // binary
    PP_CARDTYPE        (0x804F), // 1=EMV
    PP_ICCSTAT         (0x8050), // binary
    PP_AIDTABINFO      (0x8051), // binary
    PP_PAN             (0x8052), // ASCII string
    PP_PANSEQNO        (0x8053), // ASCII string
    PP_EMVDATA         (0x8054), // binary
    PP_CHNAME          (0x8055), // ASCII string Cardholder Name
    PP_GOXRES          (0x8056), // 0=REJECTED, 1=APPROVED 2=PENDING 3=UNDEFINED
    PP_PINBLK          (0x8057), // binary
    PP_FCXRES          (0x8058), // 0=Not Authorized, 1=Authorized
    PP_ISRESULTS       (0x8059), // binary (max 255 bytes) - Not Used (Use PP_DATAOUT)
    PP_BIGRAND         (0x805A), // integer value (32-bit random number)
    PP_LABEL           (0x805B), // ASCII string - Not Used (Use PP_DATAOUT)
    PP_ISSCNTRY        (0x805C), // ASCII string
    PP_CARDEXP         (0x805D), // ASCII string (YYMM)
    PP_MFNAME          (0x805E), // ASCII string
    /**
     * There is no constant for 0x805F, so valueOf(0x805F) returns PP_UNKNOWN.
     */
    PP_DEVTYPE         (0x8060), // ASCII string, values can be: EM - Emv Contactless Reader MC - MClite Module M2 - MClite Module v2 VC - Visa Contactless Module EC - Emv Contact Module PP - Pin Pad
    PP_ENCKEY          (0x8061), // binary key encrypted with public key (PPGenEncKey or pp_GenEncKey)
    PP_TLRMEM          (0x8062), // ASCII string with the free space (in bytes) in tlr
    PP_ENCKRAND        (0x8063), // binary ephemeral key for encryption with DUKPT key

    /**
     * In each of the four numbered groups the suffix runs from 00 to 99 in decimal while the codes
     * are hex, so the suffix is the offset from the group base. For example, PP_KSNDESP10 is
     * 0x9000 + 10 = 0x900A, and PP_KSNDESP99 is 0x9063. The groups start 0x100 apart, which leaves
     * 0x9064..0x90FF with no constant. Index arithmetic through sub() and isBetween() holds only
     * while every group stays contiguous with no gaps.
     */
    PP_KSNDESP00       (0x9000), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP01       (0x9001), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP02       (0x9002), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP03       (0x9003), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP04       (0x9004), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP05       (0x9005), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP06       (0x9006), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP07       (0x9007), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP08       (0x9008), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP09       (0x9009), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP10       (0x900A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP11       (0x900B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP12       (0x900C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP13       (0x900D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP14       (0x900E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP15       (0x900F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP16       (0x9010), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP17       (0x9011), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP18       (0x9012), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP19       (0x9013), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP20       (0x9014), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP21       (0x9015), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP22       (0x9016), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP23       (0x9017), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP24       (0x9018), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP25       (0x9019), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP26       (0x901A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP27       (0x901B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP28       (0x901C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP29       (0x901D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP30       (0x901E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP31       (0x901F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP32       (0x9020), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP33       (0x9021), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP34       (0x9022), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP35       (0x9023), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP36       (0x9024), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP37       (0x9025), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP38       (0x9026), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP39       (0x9027), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP40       (0x9028), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP41       (0x9029), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP42       (0x902A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP43       (0x902B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP44       (0x902C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP45       (0x902D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP46       (0x902E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP47       (0x902F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP48       (0x9030), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP49       (0x9031), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP50       (0x9032), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP51       (0x9033), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP52       (0x9034), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP53       (0x9035), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP54       (0x9036), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP55       (0x9037), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP56       (0x9038), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP57       (0x9039), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP58       (0x903A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP59       (0x903B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP60       (0x903C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP61       (0x903D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP62       (0x903E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP63       (0x903F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP64       (0x9040), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP65       (0x9041), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP66       (0x9042), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP67       (0x9043), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP68       (0x9044), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP69       (0x9045), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP70       (0x9046), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP71       (0x9047), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP72       (0x9048), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP73       (0x9049), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP74       (0x904A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP75       (0x904B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP76       (0x904C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP77       (0x904D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP78       (0x904E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP79       (0x904F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP80       (0x9050), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP81       (0x9051), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP82       (0x9052), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP83       (0x9053), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP84       (0x9054), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP85       (0x9055), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP86       (0x9056), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP87       (0x9057), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP88       (0x9058), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP89       (0x9059), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP90       (0x905A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP91       (0x905B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP92       (0x905C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP93       (0x905D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP94       (0x905E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP95       (0x905F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP96       (0x9060), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP97       (0x9061), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP98       (0x9062), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNDESP99       (0x9063), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state

    /**
     * Same layout as the group above, 0x100 higher: PP_KSNTDESPnn is 0x9100 + nn, so
     * PP_KSNTDESPnn.sub(PP_KSNDESPnn) is always 0x100.
     */
    PP_KSNTDESP00      (0x9100), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP01      (0x9101), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP02      (0x9102), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP03      (0x9103), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP04      (0x9104), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP05      (0x9105), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP06      (0x9106), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP07      (0x9107), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP08      (0x9108), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP09      (0x9109), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP10      (0x910A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP11      (0x910B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP12      (0x910C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP13      (0x910D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP14      (0x910E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP15      (0x910F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP16      (0x9110), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP17      (0x9111), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP18      (0x9112), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP19      (0x9113), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP20      (0x9114), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP21      (0x9115), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP22      (0x9116), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP23      (0x9117), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP24      (0x9118), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP25      (0x9119), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP26      (0x911A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP27      (0x911B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP28      (0x911C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP29      (0x911D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP30      (0x911E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP31      (0x911F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP32      (0x9120), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP33      (0x9121), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP34      (0x9122), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP35      (0x9123), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP36      (0x9124), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP37      (0x9125), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP38      (0x9126), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP39      (0x9127), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP40      (0x9128), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP41      (0x9129), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP42      (0x912A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP43      (0x912B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP44      (0x912C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP45      (0x912D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP46      (0x912E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP47      (0x912F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP48      (0x9130), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP49      (0x9131), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP50      (0x9132), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP51      (0x9133), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP52      (0x9134), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP53      (0x9135), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP54      (0x9136), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP55      (0x9137), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP56      (0x9138), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP57      (0x9139), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP58      (0x913A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP59      (0x913B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP60      (0x913C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP61      (0x913D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP62      (0x913E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP63      (0x913F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP64      (0x9140), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP65      (0x9141), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP66      (0x9142), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP67      (0x9143), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP68      (0x9144), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP69      (0x9145), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP70      (0x9146), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP71      (0x9147), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP72      (0x9148), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP73      (0x9149), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP74      (0x914A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP75      (0x914B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP76      (0x914C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP77      (0x914D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP78      (0x914E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP79      (0x914F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP80      (0x9150), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP81      (0x9151), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP82      (0x9152), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP83      (0x9153), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP84      (0x9154), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP85      (0x9155), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP86      (0x9156), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP87      (0x9157), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP88      (0x9158), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP89      (0x9159), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP90      (0x915A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP91      (0x915B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP92      (0x915C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP93      (0x915D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP94      (0x915E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP95      (0x915F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP96      (0x9160), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP97      (0x9161), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP98      (0x9162), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESP99      (0x9163), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state

    /**
     * Same layout at 0x9200: PP_KSNTDESD37 is 0x9200 + 37 = 0x9225.
     */
    PP_KSNTDESD00      (0x9200), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD01      (0x9201), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD02      (0x9202), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD03      (0x9203), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD04      (0x9204), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD05      (0x9205), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD06      (0x9206), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD07      (0x9207), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD08      (0x9208), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD09      (0x9209), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD10      (0x920A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD11      (0x920B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD12      (0x920C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD13      (0x920D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD14      (0x920E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD15      (0x920F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD16      (0x9210), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD17      (0x9211), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD18      (0x9212), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD19      (0x9213), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD20      (0x9214), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD21      (0x9215), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD22      (0x9216), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD23      (0x9217), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD24      (0x9218), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD25      (0x9219), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD26      (0x921A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD27      (0x921B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD28      (0x921C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD29      (0x921D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD30      (0x921E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD31      (0x921F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD32      (0x9220), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD33      (0x9221), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD34      (0x9222), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD35      (0x9223), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD36      (0x9224), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD37      (0x9225), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD38      (0x9226), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD39      (0x9227), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD40      (0x9228), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD41      (0x9229), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD42      (0x922A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD43      (0x922B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD44      (0x922C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD45      (0x922D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD46      (0x922E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD47      (0x922F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD48      (0x9230), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD49      (0x9231), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD50      (0x9232), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD51      (0x9233), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD52      (0x9234), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD53      (0x9235), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD54      (0x9236), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD55      (0x9237), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD56      (0x9238), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD57      (0x9239), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD58      (0x923A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD59      (0x923B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD60      (0x923C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD61      (0x923D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD62      (0x923E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD63      (0x923F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD64      (0x9240), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD65      (0x9241), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD66      (0x9242), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD67      (0x9243), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD68      (0x9244), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD69      (0x9245), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD70      (0x9246), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD71      (0x9247), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD72      (0x9248), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD73      (0x9249), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD74      (0x924A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD75      (0x924B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD76      (0x924C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD77      (0x924D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD78      (0x924E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD79      (0x924F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD80      (0x9250), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD81      (0x9251), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD82      (0x9252), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD83      (0x9253), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD84      (0x9254), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD85      (0x9255), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD86      (0x9256), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD87      (0x9257), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD88      (0x9258), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD89      (0x9259), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD90      (0x925A), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD91      (0x925B), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD92      (0x925C), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD93      (0x925D), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD94      (0x925E), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD95      (0x925F), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD96      (0x9260), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD97      (0x9261), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD98      (0x9262), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state
    PP_KSNTDESD99      (0x9263), // correspond to pp PPDefEntry(entry) from pp_DefKeyEntry(tabindex, entry) - state

    /**
     * Same layout at 0x9300: PP_TABVER63 is 0x9300 + 63 = 0x933F. This group ends the constant
     * list, so the highest code in the enum is 0x9363.
     */
    PP_TABVER00        (0x9300), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER01        (0x9301), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER02        (0x9302), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER03        (0x9303), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER04        (0x9304), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER05        (0x9305), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER06        (0x9306), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER07        (0x9307), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER08        (0x9308), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER09        (0x9309), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER10        (0x930A), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER11        (0x930B), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER12        (0x930C), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER13        (0x930D), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER14        (0x930E), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER15        (0x930F), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER16        (0x9310), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER17        (0x9311), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER18        (0x9312), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER19        (0x9313), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER20        (0x9314), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER21        (0x9315), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER22        (0x9316), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER23        (0x9317), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER24        (0x9318), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER25        (0x9319), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER26        (0x931A), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER27        (0x931B), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER28        (0x931C), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER29        (0x931D), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER30        (0x931E), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER31        (0x931F), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER32        (0x9320), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER33        (0x9321), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER34        (0x9322), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER35        (0x9323), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER36        (0x9324), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER37        (0x9325), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER38        (0x9326), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER39        (0x9327), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER40        (0x9328), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER41        (0x9329), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER42        (0x932A), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER43        (0x932B), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER44        (0x932C), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER45        (0x932D), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER46        (0x932E), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER47        (0x932F), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER48        (0x9330), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER49        (0x9331), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER50        (0x9332), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER51        (0x9333), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER52        (0x9334), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER53        (0x9335), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER54        (0x9336), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER55        (0x9337), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER56        (0x9338), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER57        (0x9339), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER58        (0x933A), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER59        (0x933B), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER60        (0x933C), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER61        (0x933D), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER62        (0x933E), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER63        (0x933F), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER64        (0x9340), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER65        (0x9341), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER66        (0x9342), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER67        (0x9343), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER68        (0x9344), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER69        (0x9345), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER70        (0x9346), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER71        (0x9347), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER72        (0x9348), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER73        (0x9349), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER74        (0x934A), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER75        (0x934B), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER76        (0x934C), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER77        (0x934D), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER78        (0x934E), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER79        (0x934F), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER80        (0x9350), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER81        (0x9351), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER82        (0x9352), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER83        (0x9353), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER84        (0x9354), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER85        (0x9355), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER86        (0x9356), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER87        (0x9357), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER88        (0x9358), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER89        (0x9359), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER90        (0x935A), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER91        (0x935B), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER92        (0x935C), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER93        (0x935D), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER94        (0x935E), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER95        (0x935F), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER96        (0x9360), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER97        (0x9361), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    PP_TABVER98        (0x9362), //correspond to pp PPGetKeyInfo(tabindex, entry) - version
    /**
     * The semicolon closes the constant list. A new constant goes before it and needs a code that
     * no other constant uses.
     */
    PP_TABVER99        (0x9363); //correspond to pp PPGetKeyInfo(tabindex, entry) - version

    /**
     * Keyed by the numeric code. It is filled once in the static block below and only read
     * afterwards.
     */
    static final private Map<Integer, PpCode> map;

    static{
        // The table is filled here, after every constant exists, because an enum constructor may
        // not reach a non-constant static field such as map, and map would still be null at that
        // point.
        map = new HashMap<>();
        for(PpCode e : values()){
            // Codes must stay unique. values() yields the constants in declaration order, so on a
            // duplicate code the later constant overwrites the earlier one, and valueOf(int) can
            // then never return the earlier one.
            map.put(e.code(), e);
        }
    }

    /**
     * Reverse lookup from a numeric code, overloading the built-in valueOf(String), which throws
     * for an unknown name. This one never throws and never returns null: any code with no
     * constant, such as 0x805F or 0x9064, yields PP_UNKNOWN.
     */
    static public PpCode valueOf(int code){
        // containsKey is checked first so that an absent key falls through to PP_UNKNOWN instead
        // of returning null. The int is boxed to Integer for both lookups.
        if(map.containsKey(code)){
            return map.get(code);
        }
        return PpCode.PP_UNKNOWN;
    }

    /**
     * Fixed at construction, and it is the key used by valueOf(int), isBetween and sub. It has
     * nothing to do with ordinal(): PP_SERNUM has ordinal 1 but code 0x8001.
     */
    private final int code;

    private PpCode(int code){
        this.code = code;
    }

    /**
     * Returns the numeric value, not the ordinal; for PP_UNKNOWN it returns -1.
     */
    public int code(){
        return this.code;
    }

    /**
     * Both ends are inclusive, and the test compares numeric codes, not declaration order. Given a
     * group's first and last constant it tests membership. For example,
     * PP_TABVER17.isBetween(PP_TABVER00, PP_TABVER99) is true because 0x9311 lies in
     * 0x9300..0x9363. If first has a higher code than last, the result is always false.
     */
    boolean isBetween(PpCode first, PpCode last) {
        return (this.code() >= first.code() && this.code() <= last.code());
    }

    /**
     * Returns the signed difference of the two numeric codes. Within a numbered group it gives
     * back the entry number: PP_KSNTDESD42.sub(PP_KSNTDESD00) = 0x922A - 0x9200 = 42. Between the
     * same entry in two groups it gives the base distance: PP_TABVER00.sub(PP_KSNDESP00) = 0x300 =
     * 768. A negative result means this code is below the argument's.
     */
    int sub(PpCode ppCode) {
        return (this.code() - ppCode.code());
    }

    @Override
    public String toString() {
        // Uses name() rather than toString(), so there is no recursion. PP_SERNUM prints as
        // "PP_SERNUM(8001h)". %04X pads to at least four hex digits and prints a negative int in
        // two's complement, so PP_UNKNOWN prints as "PP_UNKNOWN(FFFFFFFFh)".
        return String.format("%s(%04Xh)", name(), code);
    }
}

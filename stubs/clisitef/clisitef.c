/*
 * Stand-in for the native payment-client library (libclisitef) that JCliSiTefI binds through JNI,
 * and for the payment host and the pinpad device behind it. It implements JCliSiTefI's native
 * methods, keeps its own state in this process and computes every answer from the inputs; it
 * sends nothing anywhere.
 *
 * Until a configure call succeeds (and after one fails) every other call returns -1.
 *
 * Interactive operations return 10000. Each continue call then leaves the next step in
 * proximoComando, tipoCampo, tamanhoMinimo, tamanhoMaximo and buffer, and on the following call
 * reads the answer from buffer and continuaNavegacao (anything but 0 ends the operation with -2).
 * Command codes used:
 *   0  data returned, tipoCampo says which: 1 function code, 3 card number (masked), 4/5/6 track
 *      1/2/3, 7 PIN block, 8 pinpad data, 9 discounts of a member card, 121/122 customer/store receipt
 *   2  message to the customer       12  clear the customer message
 *   3  message to operator and customer  13  clear both messages
 *   4  title                         14  clear the title
 *   20 yes/no: answer "1" yes, "0" no (no ends the operation with -2)
 *   21 menu: buffer "1:Debito;2:Credito;", answer the option number
 *   23 abort check while processing (the listener returns non-0 to abort)
 *   30 read a field, tipoCampo 3 card number or 10 barcode (min/max length; an answer out of range
 *      is asked again)
 *   34 read an amount, comma decimal ("100,01"), tipoCampo 2
 *
 * Pinpad: present only while the environment variable PINPAD_SCRIPT names an existing text file.
 * Its lines are what the customer does next; each read takes (and removes) the first line:
 *   digits            keys typed (field, digit, PIN and data reads)
 *   OK, CLEAR, CANCEL a key: yes/no reads take OK as yes and CLEAR as no; CANCEL ends any read with -2
 *   CARD t1|t2|t3     a card swiped or inserted, with its tracks (any may be empty)
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <unistd.h>

#pragma GCC diagnostic ignored "-Wformat-truncation" /* texts are cut to their fields on purpose */

#define FN(name) JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI_##name
#define MORE 10000
#define PP_ERR (-43)
#define INVALID_PARAM (-20)

/* tipoCampo values */
enum { FT_NONE = 0, FT_FUNCTION = 1, FT_AMOUNT = 2, FT_CARD = 3, FT_TRACK1 = 4, FT_TRACK2 = 5,
       FT_TRACK3 = 6, FT_PINBLOCK = 7, FT_PINPAD_DATA = 8, FT_DISCOUNTS = 9, FT_BARCODE = 10,
       FT_RECEIPT_CUSTOMER = 121, FT_RECEIPT_STORE = 122 };
/* what a step does with its answer or how its text is computed */
enum { K_SHOW, K_MENU, K_CARDNO, K_BARCODE, K_AMOUNT, K_YESNO, K_RECEIPT, K_DATA,
       K_PP_CARD, K_PP_TRACK, K_PP_PIN, K_PP_DATA };
enum { OP_SALE, OP_OTHER, OP_BILL, OP_FINISH, OP_PINPAD, OP_ST_QUERY, OP_ST_REGISTER,
       OP_VL_QUERY, OP_VL_SALE, OP_VL_REFUND };

typedef struct { int cmd, type, min, max, kind; char text[128]; } Step;
typedef struct { short code, qty; char desc[64]; long cents; } Product;

static int configured;
static char params[512];
static struct { char coupon[32], date[16]; } pending[32];
static int npending;
static struct { char card[32]; int count; } discounts[16];
static int ndiscounts;
static Product saleProducts[16], refundProducts[16];
static int nsale, nrefund;
static int pinpadOpen;
static char display[128], idleMessage[128], lastPan[32];

static struct {
	int active, kind, pos, n, waiting, func, confirm, installments;
	long cents;
	char coupon[32], date[16], time[16], card[32], barcode[64], oper[32], extra[128], mask[64];
	char tracks[3][128];
	Step steps[16];
} op;

/* ---------- helpers ---------- */

static void jstr(JNIEnv *e, jstring s, char *out, size_t n)
{
	out[0] = 0;
	if (s == NULL) return;
	const char *c = (*e)->GetStringUTFChars(e, s, NULL);
	if (c) { snprintf(out, n, "%s", c); (*e)->ReleaseStringUTFChars(e, s, c); }
}

static jfieldID field(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	jclass c = (*e)->GetObjectClass(e, o);
	jfieldID f = (*e)->GetFieldID(e, c, name, sig);
	(*e)->DeleteLocalRef(e, c);
	return f;
}

static void setStr(JNIEnv *e, jobject o, const char *name, const char *v)
{
	jstring s = (*e)->NewStringUTF(e, v);
	(*e)->SetObjectField(e, o, field(e, o, name, "Ljava/lang/String;"), s);
	(*e)->DeleteLocalRef(e, s);
}

static void setInt(JNIEnv *e, jobject o, const char *name, int v)
{
	(*e)->SetIntField(e, o, field(e, o, name, "I"), v);
}

static void cat(char *out, size_t n, const char *fmt, ...)
{
	size_t l = strlen(out);
	va_list ap;
	va_start(ap, fmt);
	if (l < n) vsnprintf(out + l, n - l, fmt, ap);
	va_end(ap);
}

static int allDigits(const char *s)
{
	if (!*s) return 0;
	for (; *s; s++) if (!isdigit((unsigned char)*s)) return 0;
	return 1;
}

/* "100,01" -> 10001 cents; anything not an amount -> 0 */
static long parseAmount(const char *s)
{
	int neg = (*s == '-');
	long v = 0;
	const char *p = s + neg;
	if (!isdigit((unsigned char)*p)) return 0;
	while (isdigit((unsigned char)*p)) v = v * 10 + (*p++ - '0');
	v *= 100;
	if (*p == ',') {
		p++;
		if (!isdigit((unsigned char)*p)) return 0;
		v += (*p++ - '0') * 10;
		if (isdigit((unsigned char)*p)) v += *p++ - '0';
	}
	if (*p) return 0;
	return neg ? -v : v;
}

static void fmtAmount(long cents, char *out, size_t n)
{
	snprintf(out, n, "%ld,%02ld", cents / 100, cents % 100);
}

static void masked(const char *card, char *out, size_t n)
{
	size_t l = strlen(card), i;
	snprintf(out, n, "%s", card);
	for (i = 0; i + 4 < l && i < n - 1; i++) out[i] = '*';
}

/* 1 bank slip, 2 utility bill, 0 invalid: from the length and the first digit */
static int barcodeType(const char *b)
{
	size_t l = strlen(b);
	if (!allDigits(b)) return 0;
	if (l == 44) return (b[0] == '8') ? 2 : 1;
	if (l == 47 && b[0] != '8') return 1;
	if (l == 48 && b[0] == '8') return 2;
	return 0;
}

static const char *functionName(int f)
{
	switch (f) {
	case 0: return "VENDA";
	case 2: return "DEBITO";
	case 3: return "CREDITO";
	case 61: return "CONSULTA CPF";
	case 110: return "MENU GERENCIAL";
	case 111: return "TESTE DE COMUNICACAO";
	case 112: return "MENU DE REIMPRESSAO";
	case 113: return "REIMPRESSAO DE COMPROVANTE";
	case 114: return "REIMPRESSAO DO ULTIMO COMPROVANTE";
	case 200: return "ESTORNO";
	case 775: return "INFORMACOES DO PINPAD";
	}
	return NULL;
}

static unsigned long long fnv(const char *s, unsigned long long h)
{
	for (; *s; s++) { h ^= (unsigned char)*s; h *= 1099511628211ULL; }
	return h;
}

/* n bytes of key stream from a key name and a counter, as hex */
static void keyHex(const char *key, int n, char *out)
{
	int i;
	unsigned long long h = 0;
	for (i = 0; i < n; i++) {
		if (i % 8 == 0) { char c[16]; snprintf(c, sizeof c, "#%d", i / 8); h = fnv(c, fnv(key, 14695981039346656037ULL)); }
		sprintf(out + 2 * i, "%02X", (unsigned)((h >> (8 * (i % 8))) & 0xFF));
	}
	out[2 * n] = 0;
}

static int nib(char c) { return isdigit((unsigned char)c) ? c - '0' : toupper((unsigned char)c) - 'A' + 10; }

/* ISO 9564 format 0 PIN block, in clear */
static void pinBlock(const char *pin, const char *pan, char *out)
{
	char a[17], b[17], digits[32] = "";
	int i, l = (int)strlen(pin), dl;
	snprintf(a, sizeof a, "0%X%sFFFFFFFFFFFFFFFF", l, pin);
	for (i = 0; pan[i]; i++) if (isdigit((unsigned char)pan[i]) && strlen(digits) < 31) cat(digits, sizeof digits, "%c", pan[i]);
	dl = (int)strlen(digits) - 1; /* without the check digit */
	strcpy(b, "0000000000000000");
	for (i = 0; i < 12 && dl - 1 - i >= 0; i++) b[15 - i] = digits[dl - 1 - i];
	for (i = 0; i < 16; i++) sprintf(out + i, "%X", nib(a[i]) ^ nib(b[i]));
	out[16] = 0;
}

/* ---------- the pinpad script ---------- */

static int pinpadPresent(void)
{
	const char *f = getenv("PINPAD_SCRIPT");
	return f && *f && access(f, R_OK) == 0;
}

static int scriptLines(void)
{
	FILE *f = fopen(getenv("PINPAD_SCRIPT"), "r");
	int n = 0, c, last = '\n';
	if (!f) return 0;
	while ((c = fgetc(f)) != EOF) { if (c == '\n') n++; last = c; }
	fclose(f);
	return n + (last != '\n');
}

/* takes the first line of the script: 0, or PP_ERR when there is none */
static int nextLine(char *out, size_t n)
{
	const char *name = getenv("PINPAD_SCRIPT");
	static char all[65536];
	size_t len, l;
	char *nl;
	FILE *f = fopen(name, "r");
	if (!f) return PP_ERR;
	len = fread(all, 1, sizeof all - 1, f);
	fclose(f);
	all[len] = 0;
	if (len == 0) return PP_ERR;
	nl = strchr(all, '\n');
	l = nl ? (size_t)(nl - all) : len;
	snprintf(out, n, "%.*s", (int)l, all);
	out[strcspn(out, "\r")] = 0;
	f = fopen(name, "w");
	if (f) { if (nl) fputs(nl + 1, f); fclose(f); }
	return 0;
}

/* digits typed: 0, CANCEL: -2, anything else: PP_ERR */
static int readKeys(char *out, size_t n)
{
	int r = nextLine(out, n);
	if (r) return r;
	if (strcmp(out, "CANCEL") == 0) return -2;
	return allDigits(out) ? 0 : PP_ERR;
}

static int readCard(char tracks[3][128])
{
	char line[512], *p, *q;
	int i, r = nextLine(line, sizeof line);
	if (r) return r;
	if (strcmp(line, "CANCEL") == 0) return -2;
	if (strncmp(line, "CARD ", 5) != 0) return PP_ERR;
	for (i = 0, p = line + 5; i < 3; i++) {
		q = p ? strchr(p, '|') : NULL;
		if (q) *q = 0;
		snprintf(tracks[i], 128, "%s", p ? p : "");
		p = q ? q + 1 : NULL;
	}
	/* the PAN: track 2 up to '=', else track 1 between 'B' and '^' */
	if ((q = strchr(tracks[1], '=')) != NULL)
		snprintf(lastPan, sizeof lastPan, "%.*s", (int)(q - tracks[1]), tracks[1]);
	else if (tracks[0][0] == 'B' && (q = strchr(tracks[0], '^')) != NULL)
		snprintf(lastPan, sizeof lastPan, "%.*s", (int)(q - tracks[0] - 1), tracks[0] + 1);
	return 0;
}

/* typed digits into the '#' of the data mask; at most as many as the mask's '9' and '#' */
static int formatData(const char *mask, const char *dataMask, const char *digits, char *out, size_t n)
{
	size_t room = 0, i, k = 0;
	for (i = 0; mask[i]; i++) if (mask[i] == '9' || mask[i] == '#') room++;
	if (strlen(digits) > room) return INVALID_PARAM;
	out[0] = 0;
	for (i = 0; dataMask[i] && digits[k]; i++)
		cat(out, n, "%c", dataMask[i] == '#' ? digits[k++] : dataMask[i]);
	return 0;
}

/* ---------- interactive operations ---------- */

static void newOp(int kind, const char *coupon, const char *date, const char *time)
{
	memset(&op, 0, sizeof op);
	op.active = 1;
	op.kind = kind;
	snprintf(op.coupon, sizeof op.coupon, "%s", coupon);
	snprintf(op.date, sizeof op.date, "%s", date);
	snprintf(op.time, sizeof op.time, "%s", time);
}

static void add(int cmd, int type, int min, int max, int kind, const char *text)
{
	Step *s = &op.steps[op.n++];
	s->cmd = cmd; s->type = type; s->min = min; s->max = max; s->kind = kind;
	snprintf(s->text, sizeof s->text, "%s", text);
}

/* the steps a transaction ends with: processing, approval, both receipts */
static void addApproval(const char *msg)
{
	add(20, FT_NONE, 0, 0, K_YESNO, "CONFIRMA A OPERACAO?");
	add(23, FT_NONE, 0, 0, K_SHOW, "PROCESSANDO");
	add(3, FT_NONE, 0, 0, K_SHOW, msg);
	add(0, FT_RECEIPT_CUSTOMER, 0, 0, K_RECEIPT, "");
	add(0, FT_RECEIPT_STORE, 0, 0, K_RECEIPT, "");
	add(13, FT_NONE, 0, 0, K_SHOW, "");
}

/* a pinpad read: the data comes back in a command 0 step (and a second track of the same card) */
static void addPinpadRead(const char *msg, int type, int kind, int type2)
{
	newOp(OP_PINPAD, "", "", "");
	add(2, FT_NONE, 0, 0, K_SHOW, msg);
	add(0, type, 0, 0, kind, "");
	if (type2) add(0, type2, 0, 0, K_PP_TRACK, "");
	add(12, FT_NONE, 0, 0, K_SHOW, "");
}

static int discountsOf(const char *card)
{
	int i;
	for (i = 0; i < ndiscounts; i++) if (strcmp(discounts[i].card, card) == 0) return i;
	if (ndiscounts == 16) return -1;
	snprintf(discounts[ndiscounts].card, sizeof discounts[0].card, "%s", card);
	discounts[ndiscounts].count = 0;
	return ndiscounts++;
}

static void receipt(char *out, size_t n, int store)
{
	char s[64];
	int i;
	out[0] = 0;
	cat(out, n, "%s\n", store ? "VIA ESTABELECIMENTO" : "VIA CLIENTE");
	switch (op.kind) {
	case OP_BILL: cat(out, n, "PAGAMENTO DE CONTA\nCODIGO DE BARRAS: %s\nTIPO: %d\n", op.barcode, barcodeType(op.barcode)); break;
	case OP_ST_REGISTER: cat(out, n, "DESCONTO SOCIO TORCEDOR\nCLIENTE: %s\nPARCELAS: %d\n", op.extra, op.installments); break;
	case OP_VL_SALE:
	case OP_VL_REFUND:
		cat(out, n, "%s\n", op.kind == OP_VL_SALE ? "VENDA VIDALINK" : "CANCELAMENTO VIDALINK");
		for (i = 0; i < (op.kind == OP_VL_SALE ? nsale : nrefund); i++) {
			Product *p = (op.kind == OP_VL_SALE) ? &saleProducts[i] : &refundProducts[i];
			cat(out, n, "%d %s x%d", p->code, p->desc, p->qty);
			if (op.kind == OP_VL_SALE) { fmtAmount(p->cents, s, sizeof s); cat(out, n, " R$ %s", s); }
			cat(out, n, "\n");
		}
		if (op.kind == OP_VL_REFUND) cat(out, n, "%s\n", op.extra);
		break;
	default: cat(out, n, "%s\n", functionName(op.func));
	}
	if (op.card[0]) { masked(op.card, s, sizeof s); cat(out, n, "CARTAO: %s\n", s); }
	if (op.cents > 0) { fmtAmount(op.cents, s, sizeof s); cat(out, n, "VALOR: R$ %s\n", s); }
	if (op.oper[0]) cat(out, n, "OPERADOR: %s\n", op.oper);
	cat(out, n, "CUPOM FISCAL: %s DATA: %s HORA: %s\n", op.coupon, op.date, op.time);
}

/* 1 accepted, 0 asked again, negative ends the operation with that code */
static int answer(Step *s, const char *a)
{
	size_t l = strlen(a);
	if ((s->cmd == 30 || s->cmd == 34) && ((int)l < s->min || (int)l > s->max)) return 0;
	switch (s->kind) {
	case K_MENU:
		if (strcmp(a, "1") && strcmp(a, "2")) return 0;
		op.func = (a[0] == '1') ? 2 : 3;
		return 1;
	case K_CARDNO:
		if (!allDigits(a)) return 0;
		snprintf(op.card, sizeof op.card, "%s", a);
		return 1;
	case K_BARCODE:
		if (!barcodeType(a)) return 0;
		snprintf(op.barcode, sizeof op.barcode, "%s", a);
		return 1;
	case K_AMOUNT:
		if (parseAmount(a) <= 0) return 0;
		op.cents = parseAmount(a);
		return 1;
	case K_YESNO:
		if (strcmp(a, "1") == 0) return 1;
		return (strcmp(a, "0") == 0) ? -2 : 0;
	}
	return 1;
}

/* fills the step's data; 0, or a negative code that ends the operation */
static int stepText(Step *s, char *buf, size_t n)
{
	char line[256];
	int r = 0;
	snprintf(buf, n, "%s", s->text);
	switch (s->kind) {
	case K_RECEIPT:
		receipt(buf, n, s->type == FT_RECEIPT_STORE);
		break;
	case K_DATA:
		if (s->type == FT_FUNCTION) snprintf(buf, n, "%d", op.func);
		else if (s->type == FT_CARD) masked(op.card, buf, n);
		else if (s->type == FT_DISCOUNTS) {
			int i = discountsOf(op.card);
			snprintf(buf, n, "%d", i < 0 ? 0 : discounts[i].count);
		}
		break;
	case K_PP_CARD:
		if ((r = readCard(op.tracks)) == 0) snprintf(buf, n, "%s", op.tracks[s->type - FT_TRACK1]);
		break;
	case K_PP_TRACK:
		snprintf(buf, n, "%s", op.tracks[s->type - FT_TRACK1]);
		break;
	case K_PP_PIN:
		if ((r = readKeys(line, sizeof line)) == 0) {
			if (strlen(line) < 4 || strlen(line) > 12) return INVALID_PARAM;
			pinBlock(line, lastPan, buf);
		}
		break;
	case K_PP_DATA:
		if ((r = readKeys(line, sizeof line)) == 0) r = formatData(op.extra, op.mask, line, buf, n);
		break;
	}
	return r;
}

static int finishOp(void)
{
	int i, k;
	switch (op.kind) {
	case OP_SALE:
	case OP_BILL:
		if (npending < 32) {
			snprintf(pending[npending].coupon, sizeof pending[0].coupon, "%s", op.coupon);
			snprintf(pending[npending].date, sizeof pending[0].date, "%s", op.date);
			npending++;
		}
		break;
	case OP_FINISH:
		for (i = k = 0; i < npending; i++)
			if (strcmp(pending[i].coupon, op.coupon) || strcmp(pending[i].date, op.date)) pending[k++] = pending[i];
		npending = k;
		break;
	case OP_ST_REGISTER:
		if ((i = discountsOf(op.card)) >= 0) discounts[i].count += op.installments;
		break;
	case OP_VL_SALE: nsale = 0; break;
	case OP_VL_REFUND: nrefund = 0; break;
	}
	return 0;
}

static int endOp(int r)
{
	op.active = 0;
	return r;
}

FN(continuaFuncaoSiTefInterativo)(JNIEnv *e, jobject o)
{
	char buf[4096];
	Step *s;
	int r;
	if (!configured) return -1;
	if (!op.active) return -9;
	s = &op.steps[op.pos];
	if (op.waiting) {
		op.waiting = 0;
		if ((*e)->GetIntField(e, o, field(e, o, "continuaNavegacao", "I")) != 0) return endOp(-2);
		jstr(e, (jstring)(*e)->GetObjectField(e, o, field(e, o, "buffer", "Ljava/lang/String;")), buf, sizeof buf);
		if ((r = answer(s, buf)) < 0) return endOp(r);
		if (r) s = &op.steps[++op.pos];
	}
	if (op.pos >= op.n) return endOp(finishOp());
	if ((r = stepText(s, buf, sizeof buf)) < 0) return endOp(r);
	setInt(e, o, "proximoComando", s->cmd);
	setInt(e, o, "tipoCampo", s->type);
	setInt(e, o, "tamanhoMinimo", s->min);
	setInt(e, o, "tamanhoMaximo", s->max);
	setStr(e, o, "buffer", buf);
	op.waiting = 1;
	return MORE;
}

/* ---------- configuration and transactions ---------- */

static int validAddress(const char *a)
{
	const char *c = strrchr(a, ':');
	const char *p;
	if (strncmp(a, "CR:", 3) == 0)
		return c > a + 3 && allDigits(c + 1);
	if (!*a || c == a) return 0;
	for (p = a; *p && p != c; p++) if (!isalnum((unsigned char)*p) && *p != '.' && *p != '-') return 0;
	return !c || (allDigits(c + 1) && strlen(c + 1) <= 5 && atol(c + 1) >= 1 && atol(c + 1) <= 65535);
}

static int configure(JNIEnv *e, jstring addr, jstring store, jstring term, jstring parms)
{
	char a[256], s[64], t[64];
	size_t i;
	jstr(e, addr, a, sizeof a);
	jstr(e, store, s, sizeof s);
	jstr(e, term, t, sizeof t);
	jstr(e, parms, params, sizeof params);
	configured = 0;
	if (!validAddress(a)) return 1;
	if (!allDigits(s) || strlen(s) > 8) return 2;
	if (strlen(t) != 8) return 3;
	for (i = 0; i < 8; i++) if (!isalnum((unsigned char)t[i])) return 3;
	configured = 1;
	return 0;
}

FN(configuraIntSiTefInterativo)(JNIEnv *e, jobject o, jstring a, jstring s, jstring t)
{
	return configure(e, a, s, t, NULL);
}

FN(configuraIntSiTefInterativoEx)(JNIEnv *e, jobject o, jstring a, jstring s, jstring t, jstring p)
{
	return configure(e, a, s, t, p);
}

static int startSale(JNIEnv *e, jint func, jstring value, jstring coupon, jstring date, jstring time, jstring oper)
{
	char v[64], c[32], d[16], t[16];
	long cents;
	if (!configured) return -1;
	if (!functionName(func)) return -3;
	jstr(e, value, v, sizeof v);
	cents = parseAmount(v);
	if ((func == 2 || func == 3) && cents <= 0) return -11;
	jstr(e, coupon, c, sizeof c);
	jstr(e, date, d, sizeof d);
	jstr(e, time, t, sizeof t);
	if (func == 0 || func == 2 || func == 3 || func == 200) {
		newOp(OP_SALE, c, d, t);
		add(4, FT_NONE, 0, 0, K_SHOW, functionName(func));
		if (func == 0) add(21, FT_NONE, 0, 0, K_MENU, "1:Debito;2:Credito;");
		if (cents <= 0) add(34, FT_AMOUNT, 1, 12, K_AMOUNT, "VALOR");
		add(30, FT_CARD, 13, 19, K_CARDNO, "NUMERO DO CARTAO");
		addApproval("TRANSACAO APROVADA");
	} else {
		newOp(OP_OTHER, c, d, t);
		add(4, FT_NONE, 0, 0, K_SHOW, functionName(func));
		add(3, FT_NONE, 0, 0, K_SHOW, "FUNCAO CONCLUIDA");
		add(0, FT_FUNCTION, 0, 0, K_DATA, "");
		add(14, FT_NONE, 0, 0, K_SHOW, "");
	}
	op.func = func;
	op.cents = cents;
	jstr(e, oper, op.oper, sizeof op.oper);
	return MORE;
}

FN(iniciaFuncaoSiTefInterativo)(JNIEnv *e, jobject o, jint func, jstring value, jstring coupon, jstring date,
		jstring time, jstring stCard, jstring extra)
{
	return startSale(e, func, value, coupon, date, time, NULL);
}

FN(iniciaFuncaoAASiTefInterativo)(JNIEnv *e, jobject o, jint func, jstring value, jstring coupon, jstring date,
		jstring time, jstring stCard, jstring extra, jstring oper)
{
	return startSale(e, func, value, coupon, date, time, oper);
}

FN(correspondenteBancarioSiTefInterativo)(JNIEnv *e, jobject o, jstring coupon, jstring date, jstring time,
		jstring barcode, jstring extra)
{
	char c[32], d[16], t[16], b[64];
	if (!configured) return -1;
	jstr(e, barcode, b, sizeof b);
	if (b[0] && !barcodeType(b)) return INVALID_PARAM;
	jstr(e, coupon, c, sizeof c);
	jstr(e, date, d, sizeof d);
	jstr(e, time, t, sizeof t);
	newOp(OP_BILL, c, d, t);
	snprintf(op.barcode, sizeof op.barcode, "%s", b);
	add(4, FT_NONE, 0, 0, K_SHOW, "PAGAMENTO DE CONTA");
	if (!b[0]) add(30, FT_BARCODE, 44, 48, K_BARCODE, "CODIGO DE BARRAS");
	add(34, FT_AMOUNT, 1, 12, K_AMOUNT, "VALOR");
	addApproval("PAGAMENTO APROVADO");
	return MORE;
}

FN(finalizaFuncaoSiTefInterativo)(JNIEnv *e, jobject o, jshort confirma, jstring coupon, jstring date,
		jstring time, jstring parms)
{
	char c[32], d[16], t[16];
	if (!configured) return -1;
	jstr(e, coupon, c, sizeof c);
	jstr(e, date, d, sizeof d);
	jstr(e, time, t, sizeof t);
	newOp(OP_FINISH, c, d, t);
	add(3, FT_NONE, 0, 0, K_SHOW, confirma ? "TRANSACAO CONFIRMADA" : "TRANSACAO CANCELADA");
	add(13, FT_NONE, 0, 0, K_SHOW, "");
	return MORE;
}

FN(obtemQuantidadeTransacoesPendentes)(JNIEnv *e, jobject o, jstring date, jstring coupon)
{
	char c[32], d[16];
	int i, n = 0;
	if (!configured) return -1;
	jstr(e, coupon, c, sizeof c);
	jstr(e, date, d, sizeof d);
	for (i = 0; i < npending; i++) if (!strcmp(pending[i].coupon, c) && !strcmp(pending[i].date, d)) n++;
	return n;
}

FN(obtemVersao)(JNIEnv *e, jobject o)
{
	if (!configured) return -1;
	setStr(e, o, "versaoCliSiTef", "STAND-IN 1.0");
	setStr(e, o, "versaoCliSiTefI", "STAND-IN JNI 1.0");
	return 0;
}

FN(descarregaMensagens)(JNIEnv *e, jobject o)
{
	return configured ? 0 : -1;
}

/* the configure parameters "[name=value;...]": by name, or by position (1 first) without one */
FN(obtemParametrosSiTef)(JNIEnv *e, jobject o, jint id, jstring name)
{
	char nm[128], list[512], *tok, *save;
	int pos = 0;
	if (!configured) return -1;
	jstr(e, name, nm, sizeof nm);
	snprintf(list, sizeof list, "%s", params);
	for (tok = strtok_r(list, "[];", &save); tok; tok = strtok_r(NULL, "[];", &save)) {
		char *eq = strchr(tok, '=');
		if (!eq) continue;
		*eq = 0;
		if (nm[0] ? strcmp(tok, nm) == 0 : ++pos == id) return atoi(eq + 1);
	}
	return INVALID_PARAM;
}

FN(carregaArquivosTraducao)(JNIEnv *e, jobject o, jstring f1, jstring f2)
{
	char a[1024], b[1024];
	if (!configured) return -1;
	jstr(e, f1, a, sizeof a);
	jstr(e, f2, b, sizeof b);
	return (a[0] && access(a, R_OK) == 0 && b[0] && access(b, R_OK) == 0) ? 0 : INVALID_PARAM;
}

/* ---------- pinpad ---------- */

#define PINPAD() do { if (!configured) return -1; if (!pinpadPresent() || !pinpadOpen) return PP_ERR; } while (0)

FN(verificaPresencaPinPad)(JNIEnv *e, jobject o)
{
	if (!configured) return -1;
	return pinpadPresent();
}

FN(abrePinPad)(JNIEnv *e, jobject o)
{
	if (!configured) return -1;
	if (!pinpadPresent()) return PP_ERR;
	pinpadOpen = 1;
	return 0;
}

FN(fechaPinPad)(JNIEnv *e, jobject o)
{
	if (!configured) return -1;
	pinpadOpen = 0;
	return 0;
}

FN(obtemInformacoesPinPad)(JNIEnv *e, jobject o)
{
	char buf[512];
	const char *f;
	PINPAD();
	f = strrchr(getenv("PINPAD_SCRIPT"), '/');
	snprintf(buf, sizeof buf, "PINPAD STAND-IN;SCRIPT=%s;LINES=%d;DISPLAY=%s;IDLE=%s",
			f ? f + 1 : getenv("PINPAD_SCRIPT"), scriptLines(), display, idleMessage);
	setStr(e, o, "dadosSaida", buf);
	return 0;
}

FN(escreveMensagemPinPad)(JNIEnv *e, jobject o, jstring msg)
{
	PINPAD();
	jstr(e, msg, display, sizeof display);
	return 0;
}

FN(escreveMensagemPermanentePinPad)(JNIEnv *e, jobject o, jstring msg)
{
	PINPAD();
	jstr(e, msg, idleMessage, sizeof idleMessage);
	snprintf(display, sizeof display, "%s", idleMessage);
	return 0;
}

FN(leSimNaoPinPad)(JNIEnv *e, jobject o, jstring msg)
{
	char line[256];
	int r;
	PINPAD();
	jstr(e, msg, display, sizeof display);
	if ((r = nextLine(line, sizeof line)) != 0) return r;
	if (strcmp(line, "OK") == 0) return 1;
	if (strcmp(line, "CLEAR") == 0) return 0;
	return strcmp(line, "CANCEL") == 0 ? -2 : PP_ERR;
}

FN(leCartaoDiretoSeguro)(JNIEnv *e, jobject o, jstring msg, jshort timeout)
{
	char tracks[3][128];
	int r;
	PINPAD();
	jstr(e, msg, display, sizeof display);
	if ((r = readCard(tracks)) != 0) return r;
	setInt(e, o, "tipoTrilha1", tracks[0][0] != 0);
	setStr(e, o, "trilha1", tracks[0]);
	setInt(e, o, "tipoTrilha2", tracks[1][0] != 0);
	setStr(e, o, "trilha2", tracks[1]);
	return 0;
}

FN(leSenhaDiretoEx)(JNIEnv *e, jobject o, jstring msg, jstring pan, jshort minLength)
{
	char pin[256], p[64], block[17];
	int r;
	PINPAD();
	jstr(e, msg, display, sizeof display);
	jstr(e, pan, p, sizeof p);
	if ((r = readKeys(pin, sizeof pin)) != 0) return r;
	if ((int)strlen(pin) < minLength || strlen(pin) < 4 || strlen(pin) > 12) return INVALID_PARAM;
	pinBlock(pin, p, block);
	setStr(e, o, "senha", block);
	return 0;
}

FN(obtemDadoPinPadDiretoEx)(JNIEnv *e, jobject o, jstring msg, jstring mask, jstring dataMask)
{
	char line[256], m[64], dm[64], out[256];
	int r;
	PINPAD();
	jstr(e, msg, display, sizeof display);
	jstr(e, mask, m, sizeof m);
	jstr(e, dataMask, dm, sizeof dm);
	if ((r = readKeys(line, sizeof line)) != 0) return r;
	if ((r = formatData(m, dm, line, out, sizeof out)) != 0) return r;
	setStr(e, o, "dadosSaida", out);
	return 0;
}

FN(leCampoPinPad)(JNIEnv *e, jobject o, jstring msg, jshort timeout, jshort eco)
{
	char line[256];
	int r;
	PINPAD();
	jstr(e, msg, display, sizeof display);
	if ((r = readKeys(line, sizeof line)) != 0) return r;
	setStr(e, o, "campo", line);
	return 0;
}

/* the digits XOR a key stream of the master key id, as hex */
FN(leCampoCriptografadoPinPad)(JNIEnv *e, jobject o, jstring msg, jstring keyId, jshort minLen, jshort maxLen)
{
	char line[128], key[128], ks[257], out[257];
	int r, i, l;
	PINPAD();
	jstr(e, msg, display, sizeof display);
	jstr(e, keyId, key, sizeof key);
	if ((r = readKeys(line, sizeof line)) != 0) return r;
	l = (int)strlen(line);
	if (l < minLen || l > maxLen) return INVALID_PARAM;
	keyHex(key, l, ks);
	for (i = 0; i < l; i++) sprintf(out + 2 * i, "%02X", (unsigned)(line[i] ^ (nib(ks[2 * i]) << 4 | nib(ks[2 * i + 1]))));
	out[2 * l] = 0;
	setStr(e, o, "campo", out);
	return 0;
}

static int readDigits(JNIEnv *e, jstring msg, size_t n)
{
	char line[256];
	int r;
	jstr(e, msg, display, sizeof display);
	if ((r = readKeys(line, sizeof line)) != 0) return r;
	return strlen(line) == n ? atoi(line) : PP_ERR;
}

FN(leDigitoPinPad)(JNIEnv *e, jobject o, jstring msg)
{
	PINPAD();
	return readDigits(e, msg, 1);
}

FN(leDoisDigitosPinPad)(JNIEnv *e, jobject o, jstring msg)
{
	PINPAD();
	return readDigits(e, msg, 2);
}

FN(obtemChaveSeguranca)(JNIEnv *e, jobject o, jstring keyName, jstring keyIndex)
{
	char n[128], i[64], key[200], out[33];
	PINPAD();
	jstr(e, keyName, n, sizeof n);
	jstr(e, keyIndex, i, sizeof i);
	snprintf(key, sizeof key, "%s/%s", n, i);
	keyHex(key, 16, out);
	setStr(e, o, "chaveSeguranca", out);
	return 0;
}

/* interactive pinpad reads */

FN(leCartaoSeguro)(JNIEnv *e, jobject o, jstring msg)
{
	char m[128];
	PINPAD();
	jstr(e, msg, m, sizeof m);
	addPinpadRead(m, FT_TRACK1, K_PP_CARD, FT_TRACK2);
	return MORE;
}

FN(leTrilhaChipInterativo)(JNIEnv *e, jobject o, jint type)
{
	PINPAD();
	if (type != 50 && type != 51) return INVALID_PARAM;
	addPinpadRead("INSIRA O CARTAO", type == 50 ? FT_TRACK1 : FT_TRACK2, K_PP_CARD, 0);
	return MORE;
}

FN(leTrilha3)(JNIEnv *e, jobject o, jstring msg)
{
	char m[128];
	PINPAD();
	jstr(e, msg, m, sizeof m);
	addPinpadRead(m, FT_TRACK3, K_PP_CARD, 0);
	return MORE;
}

FN(leSenhaInterativo)(JNIEnv *e, jobject o, jstring msg)
{
	char m[128];
	PINPAD();
	jstr(e, msg, m, sizeof m);
	addPinpadRead(m, FT_PINBLOCK, K_PP_PIN, 0);
	return MORE;
}

FN(obtemDadoPinPadEx)(JNIEnv *e, jobject o, jstring msg, jstring mask, jstring dataMask)
{
	char m[128];
	PINPAD();
	jstr(e, msg, m, sizeof m);
	addPinpadRead(m, FT_PINPAD_DATA, K_PP_DATA, 0);
	jstr(e, mask, op.extra, sizeof op.extra);
	jstr(e, dataMask, op.mask, sizeof op.mask);
	return MORE;
}

/* ---------- barcode, SPTrans ---------- */

FN(validaCampoCodigoEmBarras)(JNIEnv *e, jobject o, jstring barcode)
{
	char b[128];
	int t;
	if (!configured) return -1;
	jstr(e, barcode, b, sizeof b);
	t = barcodeType(b);
	setInt(e, o, "tipoCodigoEmBarras", t);
	return t ? 0 : INVALID_PARAM;
}

FN(obtemStatusLeitoraSPTrans)(JNIEnv *e, jobject o)
{
	return configured ? -9 : -1; /* no reader in the stand-in */
}

/* ---------- member discounts ---------- */

FN(consultaQtdeDescontoSocioTorcedor)(JNIEnv *e, jobject o, jstring card, jint installments, jstring amount,
		jstring customer)
{
	if (!configured) return -1;
	newOp(OP_ST_QUERY, "", "", "");
	jstr(e, card, op.card, sizeof op.card);
	add(4, FT_NONE, 0, 0, K_SHOW, "SOCIO TORCEDOR");
	if (!op.card[0]) add(30, FT_CARD, 1, 19, K_CARDNO, "NUMERO DO CARTAO");
	add(0, FT_DISCOUNTS, 0, 0, K_DATA, "");
	add(14, FT_NONE, 0, 0, K_SHOW, "");
	return MORE;
}

FN(registraDescontoSocioTorcedorSequencial)(JNIEnv *e, jobject o, jstring card, jstring coupon, jstring date,
		jstring time, jstring total, jstring customer, jint installments)
{
	char c[32], d[16], t[16], v[64];
	if (!configured) return -1;
	jstr(e, total, v, sizeof v);
	if (parseAmount(v) <= 0) return -11;
	jstr(e, coupon, c, sizeof c);
	jstr(e, date, d, sizeof d);
	jstr(e, time, t, sizeof t);
	newOp(OP_ST_REGISTER, c, d, t);
	op.cents = parseAmount(v);
	op.installments = installments;
	jstr(e, card, op.card, sizeof op.card);
	jstr(e, customer, op.extra, sizeof op.extra);
	add(4, FT_NONE, 0, 0, K_SHOW, "SOCIO TORCEDOR");
	if (!op.card[0]) add(30, FT_CARD, 1, 19, K_CARDNO, "NUMERO DO CARTAO");
	addApproval("DESCONTO REGISTRADO");
	return MORE;
}

/* ---------- Vidalink ---------- */

static int startVidalink(JNIEnv *e, int kind, jstring card, jstring coupon, jstring date, jstring time)
{
	char c[32], d[16], t[16];
	jstr(e, coupon, c, sizeof c);
	jstr(e, date, d, sizeof d);
	jstr(e, time, t, sizeof t);
	newOp(kind, c, d, t);
	jstr(e, card, op.card, sizeof op.card);
	add(4, FT_NONE, 0, 0, K_SHOW, "VIDALINK");
	if (!op.card[0]) add(30, FT_CARD, 1, 19, K_CARDNO, "NUMERO DO CARTAO");
	return MORE;
}

FN(iniciaFuncaoSiTefInterativoConsultaVidalink)(JNIEnv *e, jobject o, jstring card, jstring coupon,
		jstring date, jstring time, jstring cpf, jstring extra)
{
	if (!configured) return -1;
	startVidalink(e, OP_VL_QUERY, card, coupon, date, time);
	add(0, FT_CARD, 0, 0, K_DATA, "");
	add(14, FT_NONE, 0, 0, K_SHOW, "");
	return MORE;
}

static int addProduct(JNIEnv *e, Product *list, int *n, jshort code, jstring desc, jshort qty, long cents)
{
	if (!configured) return -1;
	if (*n == 16) return -4;
	list[*n].code = code;
	list[*n].qty = qty;
	list[*n].cents = cents;
	jstr(e, desc, list[*n].desc, sizeof list[0].desc);
	(*n)++;
	return 0;
}

FN(informaProdutoVendaVidalink)(JNIEnv *e, jobject o, jshort code, jstring desc, jshort qty, jstring amount)
{
	char v[64];
	jstr(e, amount, v, sizeof v);
	if (configured && parseAmount(v) <= 0) return -11;
	return addProduct(e, saleProducts, &nsale, code, desc, qty, parseAmount(v));
}

FN(informaProdutoCancelamentoVidalink)(JNIEnv *e, jobject o, jshort code, jstring desc, jshort qty)
{
	return addProduct(e, refundProducts, &nrefund, code, desc, qty, 0);
}

FN(iniciaFuncaoSiTefInterativoVendaVidalink)(JNIEnv *e, jobject o, jstring card, jshort parcels,
		jstring coupon, jstring date, jstring time, jstring extra)
{
	int i;
	if (!configured) return -1;
	if (nsale == 0) return -10;
	startVidalink(e, OP_VL_SALE, card, coupon, date, time);
	for (i = 0; i < nsale; i++) op.cents += saleProducts[i].cents;
	addApproval("VENDA APROVADA");
	return MORE;
}

FN(iniciaFuncaoSiTefInterativoCancelamentoVidalink)(JNIEnv *e, jobject o, jshort parcels, jshort type,
		jstring card, jstring coupon, jstring date, jstring time, jstring cpf, jstring nsu, jstring origDate,
		jstring extra)
{
	char n[64], d[16];
	if (!configured) return -1;
	if (nrefund == 0) return -10;
	startVidalink(e, OP_VL_REFUND, card, coupon, date, time);
	jstr(e, nsu, n, sizeof n);
	jstr(e, origDate, d, sizeof d);
	snprintf(op.extra, sizeof op.extra, "NSU ORIGINAL: %s DATA ORIGINAL: %s", n, d);
	addApproval("CANCELAMENTO APROVADO");
	return MORE;
}

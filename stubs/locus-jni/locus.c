/*
 * Stand-in for the native swing library "locus-jni" (liblocus-jni.so) that
 * com.pd.golfapp.jni.SwingDataParseByNative calls. Written from the Java callers: plain physics on
 * the raw format of GUIDE.md (12-byte samples of six int16 LE ax, ay, az, gx, gy, gz at 800 Hz,
 * ending with the end marker). gz is the rate in the swing plane (a right-handed backswing turns it
 * negative), gy the rate out of the plane, gx the roll about the shaft (face).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define RATE 800.0
#define QUIET 20.0   /* deg/s below which the club is still */
#define ARM 0.75     /* m, shoulder pivot to hands */
#define MPH 2.23694
#define D2R (M_PI / 180.0)

enum { LOFT, LIE, CLUB_LEN, CLUB_W, HEAD_MASS, IDEAL, COR, DIST_F, SPEED_TH, CARRY_TH, SLOPE, SLOPE2,
	CLUB_TYPE, BALL_MASS, OFF_ACC, SCALE_ACC = 17, SAMPLE_RATE = 20, OFF_GYRO, SCALE_GYRO = 24, NINIT = 27 };

static const unsigned char END_MARK[12] = { 0xFF, 0x07, 0x00, 0x80, 0xFF, 0x07, 0x00, 0x80, 0xFF, 0x7F, 0x00, 0x80 };
static const unsigned char START_MARK[12] = { 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x01 };

static float ini[NINIT];
static int inited;

/* sensor-data (SH) stage: samples fed so far */
static short *raw;
static int nraw, cap, npart, ended;
static unsigned char part[12];

/* data-processing (DP) stage: results of the last analysis */
static int valid, npts, south, path, marks[6];
static short *px, *py, *pz, *pang, *pspd;
static float res[40]; /* values, indexed by action - 131072 */

/* consistency: the two loaded swings */
static struct { int n; float hdr[7]; short *p; } sw[2] = { { -1 }, { -1 } };
static float score;

static void dp_reset(void) {
	valid = npts = south = path = 0;
	memset(res, 0, sizeof(res));
}

static void sh_reset(void) {
	nraw = npart = ended = 0;
	dp_reset();
}

static void feed(const unsigned char *b, int len) {
	for (int i = 0; i < len && !ended; i++) {
		part[npart++] = b[i];
		if (npart < 12) continue;
		npart = 0;
		if (!memcmp(part, END_MARK, 12)) { ended = 1; break; }
		if (!memcmp(part, START_MARK, 12)) continue;
		if (nraw == cap) {
			cap = cap ? cap * 2 : 4096;
			raw = realloc(raw, cap * 6 * sizeof(short));
		}
		for (int k = 0; k < 6; k++) raw[nraw * 6 + k] = (short) (part[2 * k] | part[2 * k + 1] << 8);
		nraw++;
	}
}

static short clip(double v) { return (short) fmax(-32768, fmin(32767, lround(v))); }

/* Finds the phases, the values and the club-head locus of the swing fed to SH. */
static void analyse(void) {
	int n = nraw, i, pk = 0;
	double gs = ini[SCALE_GYRO] > 0 ? ini[SCALE_GYRO] / 1000.0 : 5.143, as = ini[SCALE_ACC] > 0 ? ini[SCALE_ACC] : 1333.33;
	double len = ini[CLUB_LEN] > 0 ? ini[CLUB_LEN] : 1.1, beta = (ini[LIE] > 0 ? ini[LIE] : 60) * D2R;
	double *w = malloc(n * 5 * sizeof(double)), *g = w + n, *th = g + n, *ps = th + n, *ro = ps + n;
	char *still = malloc(n + 1);
	dp_reset();
	if (n == 0) { free(w); free(still); return; }
	for (i = 0; i < n; i++) {
		short *s = raw + i * 6;
		double a[3], gx, gy, gz;
		for (int k = 0; k < 3; k++) a[k] = (s[k] - ini[OFF_ACC + k]) / as;
		gx = (s[3] - ini[OFF_GYRO]) / gs; gy = (s[4] - ini[OFF_GYRO + 1]) / gs; gz = (s[5] - ini[OFF_GYRO + 2]) / gs;
		w[i] = gz; g[i] = gy;
		ro[i] = (i ? ro[i - 1] : 0) + gx / RATE;
		still[i] = sqrt(gx * gx + gy * gy + gz * gz) < QUIET && fabs(sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]) - 1) < 0.2;
		if (fabs(gz) > fabs(w[pk])) pk = i;
	}
	int dir = w[pk] < 0 ? -1 : 1, c = pk, top0, top1, t0, s0, fin = pk;
	while (c > 0 && dir * w[c - 1] > 0) c--;                 /* turn at the top */
	for (top0 = c; top0 > 0 && still[top0 - 1]; top0--);      /* hold before the turn */
	for (top1 = c; top1 < pk && still[top1]; top1++);         /* and after it */
	for (t0 = top0; t0 > 0 && !still[t0 - 1]; t0--);          /* takeaway */
	for (s0 = t0; s0 > 0 && still[s0 - 1]; s0--);             /* steady start */
	while (fin < n - 1 && !still[fin]) fin++;                 /* finish */
	for (i = s0; i < n; i++) {
		th[i] = (i > s0 ? th[i - 1] : 0) + w[i] / RATE;
		ps[i] = (i > s0 ? ps[i - 1] : 0) + g[i] / RATE;
	}
	double top = dir * th[top0];
	valid = fabs(w[pk]) > 300 && t0 < top0 && top < -45 && fin - s0 < 32767;
	if (valid) {
		double v2 = MPH * D2R * len, chs = v2 * hypot(w[pk], g[pk]), up = 0, dn = 0;
		double e = ini[COR], mb = ini[BALL_MASS], mh = ini[HEAD_MASS] > 0 ? ini[HEAD_MASS] : 200;
		for (i = t0; i < top0; i++) up += v2 * hypot(w[i], g[i]);
		for (i = top1; i <= pk; i++) dn += v2 * hypot(w[i], g[i]);
		double bs = chs * (1 + e) / (1 + mb / mh), pa = dir * atan2(g[pk], fabs(w[pk])) / D2R;
		double carry = ini[DIST_F] * (ini[CARRY_TH] + (chs - ini[SPEED_TH]) * (chs >= ini[SPEED_TH] ? ini[SLOPE] : ini[SLOPE2]));
		south = dir < 0;
		path = fabs(pa) < 2 ? 1 : pa > 0 ? 2 : 3;
		res[7] = chs; res[8] = up / (top0 - t0); res[10] = dn / (pk - top1 + 1);
		res[9] = (top0 - t0) / RATE; res[11] = (pk - top1) / RATE; res[29] = (top1 - top0) / RATE; res[32] = (t0 - s0) / RATE;
		res[12] = dir * (ro[pk] - ro[s0]);
		res[13] = ini[LOFT] - dir * th[pk];
		res[14] = bs; res[15] = fmax(0, carry * 0.9144);
		res[24] = ini[BALL_MASS] / 1000 * bs / MPH / 0.0005 / 4.448;
		npts = fin - s0 + 1;
		px = realloc(px, npts * sizeof(short)); py = realloc(py, npts * sizeof(short)); pz = realloc(pz, npts * sizeof(short));
		pang = realloc(pang, npts * sizeof(short)); pspd = realloc(pspd, npts * sizeof(short));
		for (i = 0; i < npts; i++) {
			int j = s0 + i;
			double t = th[j] * D2R, a = fmax(-150, fmin(150, th[j] / 2)) * D2R, o = (ARM + len) * sin(ps[j] * D2R);
			double u = -(ARM * sin(a) + len * sin(t)), v = ARM * (1 - cos(a)) + len * (1 - cos(t));
			px[i] = clip(100 * u);
			py[i] = clip(100 * (v * sin(beta) + o * cos(beta)));
			pz[i] = clip(100 * (v * cos(beta) - o * sin(beta)));
			pang[i] = clip(th[j]);
			pspd[i] = clip(v2 * hypot(w[j], g[j]));
		}
		for (i = 0; i < 6; i++) marks[i] = (pk - s0) + i * (fin - pk) / 6;
	}
	free(w);
	free(still);
}

static void put16(jbyte *b, int i, int v) { b[2 * i] = (jbyte) (v & 0xFF); b[2 * i + 1] = (jbyte) (v >> 8 & 0xFF); }

/* Consistency score of the compared swing against the reference: 100 for the same locus and tempo. */
static float consistency(void) {
	int na = sw[0].n, nb = sw[1].n;
	if (na <= 0 || nb <= 0) return -1;
	double d = 0;
	for (int j = 0; j < 100; j++) {
		short *a = sw[0].p + 3 * (j * (na - 1) / 99), *b = sw[1].p + 3 * (j * (nb - 1) / 99);
		for (int k = 0; k < 3; k++) d += (double) (a[k] - b[k]) * (a[k] - b[k]);
	}
	double ta = sw[0].hdr[4] > 0 ? sw[0].hdr[2] / sw[0].hdr[4] : 0, tb = sw[1].hdr[4] > 0 ? sw[1].hdr[2] / sw[1].hdr[4] : 0;
	return (float) (100 / (1 + sqrt(d / 100) / 30 + fabs(ta - tb)));
}

JNIEXPORT jfloat JNICALL Java_com_pd_golfapp_jni_SwingDataParseByNative_LocusModule(JNIEnv *env, jobject self, jint action, jbyteArray input, jint len) {
	jsize size = input ? (*env)->GetArrayLength(env, input) : 0;
	if (len < 0 || len > size) len = size;
	jbyte *b = input ? (*env)->GetByteArrayElements(env, input, NULL) : NULL;
	float r = 0;
	int i;
	switch (action) {
	case 3: /* version */
		if (len >= 5) { memcpy(b, "01.00", 5); r = 1; }
		break;
	case 0: case 4: /* init (len = float count) */
		if (action == 0 && inited) { r = -1; break; }
		if (len > NINIT) len = NINIT;
		if (b && len * 4 <= size) memcpy(ini, b, len * 4);
		inited = r = 1;
		break;
	case 65536: r = b ? (feed((unsigned char *) b, len), 0) : -1; break;
	case 65537: r = nraw == 0 && npart == 0 && !ended; break;
	case 65538: r = nraw > 0; break;
	case 65539: r = ended; break;
	case 65540: sh_reset(); r = 0; break;
	case 131072: r = ended && nraw > 0; break;
	case 131077: dp_reset(); r = 1; break;
	case 131075:
		if (len < 2) { r = -1; break; }
		analyse();
		put16(b, 0, npts);
		break;
	case 131078: r = valid; break;
	case 131074: r = valid && npts > 0; break;
	case 131076: /* locus: front x, y or side z, 0 per point, from byte 0 */
		if (!valid || len < 4) break;
		{
			int front = b[2] == 1, n = len / 4 < npts ? len / 4 : npts;
			for (i = 0; i < n; i++) {
				put16(b, 2 * i, front ? px[i] : pz[i]);
				put16(b, 2 * i + 1, front ? py[i] : 0);
			}
			r = n;
		}
		break;
	case 131099: /* speed per point, 6 bytes a point */
		if (!valid) break;
		memset(b, 0, len);
		for (i = 0; i < npts && i * 6 + 6 <= len; i++) put16(b, 3 * i, pspd[i]);
		r = i;
		break;
	case 131100: /* six markers: point index, then the unit direction (z, x, y) of the head there */
		if (!valid || len < 84) break;
		for (i = 0; i < 6; i++) {
			int k = marks[i] < npts - 1 ? marks[i] : npts - 2;
			k = k < 0 ? 0 : k;
			float v[3] = { pz[k + 1] - pz[k], px[k + 1] - px[k], py[k + 1] - py[k] };
			float m = sqrtf(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
			if (m == 0) { v[2] = 1; m = 1; }
			put16(b, i, k);
			for (int c = 0; c < 3; c++) v[c] /= m;
			memcpy(b + 12 + 12 * i, v, 12);
		}
		r = 1;
		break;
	case 131103: /* front locus angle per point */
		if (!valid) break;
		for (i = 0; i < npts && i * 2 + 2 <= len; i++) put16(b, i, pang[i]);
		r = i;
		break;
	case 131091: case 131092: /* load a swing: 7 header floats, then z, x, y per point */
		{
			int s = action - 131091;
			if (len < 28) { r = -1; break; }
			memcpy(sw[s].hdr, b, 28);
			sw[s].n = (len - 28) / 6;
			sw[s].p = realloc(sw[s].p, (sw[s].n + 1) * 6);
			for (i = 0; i < sw[s].n * 3; i++) sw[s].p[i] = (short) ((unsigned char) b[28 + 2 * i] | b[29 + 2 * i] << 8);
		}
		break;
	case 131093: case 131094: r = sw[action - 131093].n >= 0 ? sw[action - 131093].hdr[0] : -1; break;
	case 131095: score = consistency(); r = score < 0 ? -1 : 0; break;
	case 131089: r = score; break;
	case 131098: r = valid && south; break;
	case 131102: r = path; break;
	default:
		if (action >= 131072 && action < 131072 + 40) r = res[action - 131072];
	}
	if (b) (*env)->ReleaseByteArrayElements(env, input, b, 0);
	return r;
}

JNIEXPORT jint JNICALL Java_com_pd_golfapp_jni_SwingDataParseByNative_SensorCalibration(JNIEnv *env, jobject self) {
	return 0;
}

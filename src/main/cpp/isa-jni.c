/*
 * isa-jni: ICAO standard atmosphere for co.melvetro.ot.aviation.clsISA.
 *
 * Altitudes are geopotential metres, temperatures kelvin, pressures pascal, densities kg/m3,
 * speeds of sound m/s. The ISA layers run from sea level to 84,852 m; below 0 m the troposphere
 * and above the top the last layer are carried on. Sea level: 288.15 K, 101325 Pa, 1.225 kg/m3;
 * 11,000 m: 216.65 K, 22632 Pa.
 *
 * Every "pressure altitude" here is the ISA altitude of a pressure. A temperature other than the
 * ISA one changes density and speed of sound, not pressure.
 */
#include <jni.h>
#include <math.h>

#define G0 9.80665          /* standard gravity, m/s2 */
#define R_AIR 287.05287     /* gas constant of dry air, J/(kg K) */
#define GAMMA 1.4           /* ratio of specific heats of air */
#define T_SL 288.15         /* K */
#define P_SL 101325.0       /* Pa */

/* Layer bases (m) and temperature gradients (K/m). */
static const double HB[] = { 0, 11000, 20000, 32000, 47000, 51000, 71000 };
static const double LB[] = { -0.0065, 0, 0.001, 0.0028, 0, -0.0028, -0.002 };
#define N_LAYERS 7

/* Temperature and pressure dh above the base (Tb, pb) of layer i. */
static void layer_step(int i, double dh, double Tb, double pb, double *T, double *p)
{
    double L = LB[i];
    if (L == 0) {
        *T = Tb;
        *p = pb * exp(-G0 * dh / (R_AIR * Tb));
    } else {
        *T = Tb + L * dh;
        *p = pb * pow(*T / Tb, -G0 / (L * R_AIR));
    }
}

/* ISA temperature and pressure at altitude H. */
static void isa_tp(double H, double *T, double *p)
{
    double Tb = T_SL, pb = P_SL;
    int i = 0;
    while (i + 1 < N_LAYERS && H >= HB[i + 1]) {
        layer_step(i, HB[i + 1] - HB[i], Tb, pb, &Tb, &pb);
        i++;
    }
    layer_step(i, H - HB[i], Tb, pb, T, p);
}

/* ISA altitude of a pressure (by_density == 0) or of a density (by_density != 0). */
static double isa_altitude(double v, int by_density)
{
    double Tb = T_SL, pb = P_SL, Tn, pn, L, ratio;
    int i = 0;
    while (i + 1 < N_LAYERS) {
        layer_step(i, HB[i + 1] - HB[i], Tb, pb, &Tn, &pn);
        if (v > (by_density ? pn / (R_AIR * Tn) : pn))
            break;
        Tb = Tn;
        pb = pn;
        i++;
    }
    ratio = v / (by_density ? pb / (R_AIR * Tb) : pb);
    L = LB[i];
    if (L == 0)   /* isothermal: density and pressure fall alike */
        return HB[i] - R_AIR * Tb / G0 * log(ratio);
    /* p/pb = (T/Tb)^(-g/(L R)), rho/rhob = (T/Tb)^(-g/(L R) - 1) */
    return HB[i] + Tb * (pow(ratio, by_density ? -L * R_AIR / (G0 + L * R_AIR) : -L * R_AIR / G0) - 1) / L;
}

/* Integral of dx / T_ISA(x) from 0 to H. */
static double isa_inverse_t_integral(double H)
{
    double sum = 0, Tb = T_SL, pb = P_SL, top;
    int i = 0;
    for (;;) {
        top = (i + 1 < N_LAYERS && H >= HB[i + 1]) ? HB[i + 1] : H;
        if (LB[i] == 0)
            sum += (top - HB[i]) / Tb;
        else
            sum += log((Tb + LB[i] * (top - HB[i])) / Tb) / LB[i];
        if (top == H)
            return sum;
        layer_step(i, HB[i + 1] - HB[i], Tb, pb, &Tb, &pb);
        i++;
    }
}

/*
 * Pressure altitude at a true altitude above mean sea level, with QNH and a temperature
 * deviation that holds for the whole column. Hydrostatics give dh_true = dH_p * T / T_ISA, so
 *   h_true = H_p - H_qnh + dev * (F(H_p) - F(H_qnh)),   F = integral of 1 / T_ISA,
 * solved for H_p by Newton's method.
 */
static double pressure_altitude(double qnh, double dev, double true_alt)
{
    double h_qnh = isa_altitude(qnh, 0), f_qnh = isa_inverse_t_integral(h_qnh);
    double hp = h_qnh + true_alt, T, p, f;
    int n;
    for (n = 0; n < 20; n++) {
        f = hp - h_qnh + dev * (isa_inverse_t_integral(hp) - f_qnh) - true_alt;
        isa_tp(hp, &T, &p);
        hp -= f / (1 + dev / T);
        if (fabs(f) < 1e-6)
            break;
    }
    return hp;
}

static jclass atm_class;
static jmethodID atm_ctor;

/* New oTD.clsAtmosphere at pressure altitude H with ambient temperature T (K). */
static jobject new_atmosphere(JNIEnv *env, double H, double T)
{
    double T_isa, p;
    jmethodID ctor = __atomic_load_n(&atm_ctor, __ATOMIC_ACQUIRE);
    if (ctor == NULL) {
        /* Looked up once; a second thread doing the same meanwhile only costs a global ref. */
        jclass cls = (*env)->FindClass(env, "co/melvetro/ot/oTD$clsAtmosphere");
        if (cls == NULL || (ctor = (*env)->GetMethodID(env, cls, "<init>", "(DDDDDDD)V")) == NULL)
            return NULL;
        atm_class = (jclass) (*env)->NewGlobalRef(env, cls);
        __atomic_store_n(&atm_ctor, ctor, __ATOMIC_RELEASE);
    }
    isa_tp(H, &T_isa, &p);
    /* (altitude, temperature, T_ISA, T_Dev, rho, pressure, speedOfSound) */
    return (*env)->NewObject(env, atm_class, ctor, H, T, T_isa, T - T_isa,
                             p / (R_AIR * T), p, sqrt(GAMMA * R_AIR * T));
}

static double isa_temperature(double H)
{
    double T, p;
    isa_tp(H, &T, &p);
    return T;
}

JNIEXPORT jobject JNICALL
Java_co_melvetro_ot_aviation_clsISA_getAtmForAtmDefinition(JNIEnv *env, jobject self, jobject atmdef)
{
    jclass cls;
    jfieldID fQnh, fDev, fAlt;
    double dev, hp;
    if (atmdef == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"), "atmdef");
        return NULL;
    }
    cls = (*env)->GetObjectClass(env, atmdef);
    fQnh = (*env)->GetFieldID(env, cls, "QNH", "D");
    fDev = (*env)->GetFieldID(env, cls, "T_Dev", "D");
    fAlt = (*env)->GetFieldID(env, cls, "trueAltitude", "D");
    if (fQnh == NULL || fDev == NULL || fAlt == NULL)
        return NULL;
    dev = (*env)->GetDoubleField(env, atmdef, fDev);
    hp = pressure_altitude((*env)->GetDoubleField(env, atmdef, fQnh), dev,
                           (*env)->GetDoubleField(env, atmdef, fAlt));
    return new_atmosphere(env, hp, isa_temperature(hp) + dev);
}

JNIEXPORT jobject JNICALL
Java_co_melvetro_ot_aviation_clsISA_getISA(JNIEnv *env, jobject self, jdouble H_m)
{
    return new_atmosphere(env, H_m, isa_temperature(H_m));
}

JNIEXPORT jobject JNICALL
Java_co_melvetro_ot_aviation_clsISA_getAtm(JNIEnv *env, jobject self, jdouble H_m, jdouble TAmb_K)
{
    return new_atmosphere(env, H_m, TAmb_K);
}

JNIEXPORT jobject JNICALL
Java_co_melvetro_ot_aviation_clsISA_getAtmTDev(JNIEnv *env, jobject self, jdouble H_m, jdouble TDev_C)
{
    return new_atmosphere(env, H_m, isa_temperature(H_m) + TDev_C);
}

JNIEXPORT jobject JNICALL
Java_co_melvetro_ot_aviation_clsISA_getAtmCelsius(JNIEnv *env, jobject self, jdouble H_m, jdouble TAmb_C)
{
    return new_atmosphere(env, H_m, TAmb_C + 273.15);
}

JNIEXPORT jdouble JNICALL
Java_co_melvetro_ot_aviation_clsISA_getISAAltitudeByDensity(JNIEnv *env, jobject self, jdouble rho_kgm3)
{
    return isa_altitude(rho_kgm3, 1);
}

JNIEXPORT jdouble JNICALL
Java_co_melvetro_ot_aviation_clsISA_getISAAltitudeByPressure(JNIEnv *env, jobject self, jdouble p_Pa)
{
    return isa_altitude(p_Pa, 0);
}

JNIEXPORT jdouble JNICALL
Java_co_melvetro_ot_aviation_clsISA_getISAPressure(JNIEnv *env, jobject self, jdouble H_m)
{
    double T, p;
    isa_tp(H_m, &T, &p);
    return p;
}

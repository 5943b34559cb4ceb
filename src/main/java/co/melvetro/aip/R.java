package co.melvetro.aip;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int Notam_Accountability = 2132017216;
    public static int Notam_Altitude = 2132017217;
    public static int Notam_Altitude_GND = 2132017218;
    public static int Notam_DailyValidity = 2132017219;
    public static int Notam_DailyValidity_AllDay = 2132017220;
    public static int Notam_DailyValidity_Daily = 2132017221;
    public static int Notam_DailyValidity_Sunrise = 2132017222;
    public static int Notam_DailyValidity_Sunset = 2132017223;
    public static int Notam_IssuedAccountability = 2132017224;
    public static int Notam_Scope_Aerodrome = 2132017225;
    public static int Notam_Scope_Aerodrome_short = 2132017226;
    public static int Notam_Scope_EnRoute = 2132017227;
    public static int Notam_Scope_EnRoute_short = 2132017228;
    public static int Notam_Scope_NavWarning = 2132017229;
    public static int Notam_Scope_NavWarning_short = 2132017230;
    public static int Notam_Scope_Snowtam = 2132017231;
    public static int Notam_Scope_Snowtam_short = 2132017232;
    public static int Notam_Scope_Unknown = 2132017233;
    public static int Notam_Scope_Unknown_short = 2132017234;
    public static int Notam_Validity = 2132017235;
    public static int Notam_Validity_Estimate = 2132017236;
    public static int Notam_Validity_Permanent = 2132017237;
    public static int RWY_Wind = 2132017239;
    public static int RWY_Wind_Gusts = 2132017240;
    public static int ReportingPointType_Mandatory = 2132017241;
    public static int ReportingPointType_Optional = 2132017242;
    public static int Snowtam_Validity = 2132017250;
    public static int Source_A = 2132017251;
    public static int Source_C = 2132017252;
    public static int Source_F = 2132017253;
    public static int Source_K = 2132017254;
    public static int Source_M = 2132017255;
    public static int Source_O = 2132017256;
    public static int Source_W = 2132017257;
    public static int Source_X = 2132017258;
    public static int Source__ = 2132017259;
    public static int and = 2132017540;
    public static int reportChange = 2132018364;
    public static int reportChange_Mail = 2132018365;
    public static int reportChange_Mail_msg = 2132018366;
    public static int reportChange_Mail_subject = 2132018367;
    public static int reportChange_Online = 2132018368;
    public static int sAirportType = 2132018406;
    public static int sAirportTypeB = 2132018407;
    public static int sAirportTypeC = 2132018408;
    public static int sAirportTypeE = 2132018409;
    public static int sAirportTypeF = 2132018410;
    public static int sAirportTypeG = 2132018411;
    public static int sAirportTypeH = 2132018412;
    public static int sAirportTypeL = 2132018413;
    public static int sAirportTypeM = 2132018414;
    public static int sAirportTypeS = 2132018415;
    public static int sAirportTypeU = 2132018416;
    public static int sAirportTypeW = 2132018417;
    public static int sAirportTypeX = 2132018418;
    public static int sAirportUsageType = 2132018419;
    public static int sAirportUsageTypeP = 2132018420;
    public static int sAirportUsageTypeR = 2132018421;
    public static int sAirspaceClass_Unknown = 2132018422;
    public static int sFrequencyUserType = 2132018423;
    public static int sFrequencyUserTypeC = 2132018424;
    public static int sFrequencyUserTypeF = 2132018425;
    public static int sHeightLimitUnlimited = 2132018426;
    public static int sNavaidPowerType = 2132018427;
    public static int sNavaidPowerTypeH = 2132018428;
    public static int sNavaidPowerTypeL = 2132018429;
    public static int sNavaidPowerTypeM = 2132018430;
    public static int sNavaidUsageType = 2132018431;
    public static int sNavaidUsageTypeB = 2132018432;
    public static int sNavaidUsageTypeH = 2132018433;
    public static int sNavaidUsageTypeL = 2132018434;
    public static int sNavaidUsageTypeR = 2132018435;
    public static int sNavaidUsageTypeT = 2132018436;
    public static int sRunwayOperationA = 2132018437;
    public static int sRunwayOperationT = 2132018438;
    public static int sRunwayOperationX = 2132018439;
    public static int sRunwayType = 2132018440;
    public static int sRunwayTypeA = 2132018441;
    public static int sRunwayTypeB = 2132018442;
    public static int sRunwayTypeC = 2132018443;
    public static int sRunwayTypeD = 2132018444;
    public static int sRunwayTypeG = 2132018445;
    public static int sRunwayTypeI = 2132018446;
    public static int sRunwayTypeR = 2132018447;
    public static int sRunwayTypeW = 2132018448;
  }
}

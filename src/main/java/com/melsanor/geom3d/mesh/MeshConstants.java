/*
 * Defines a flat set of named short constants, where each name spells out its own value
 * (CODE_NEG_1 is -1). The values sit in runs, most of them led by a round base value and followed
 * by numbers just above it. Because they are compile-time constants, classes that use them copy
 * the values in when compiled, so changing a value means recompiling every user.
 */
package com.melsanor.geom3d.mesh;

/**
 * Fields in an interface are implicitly public, static and final, so an implementing class can use
 * these names unqualified.
 */
public interface MeshConstants {

    short CODE_0 = 0;
    short CODE_10 = 10;
    short CODE_75 = 75;
    short CODE_140 = 140;
    short CODE_170 = 170;
    short CODE_200 = 200;
    short CODE_230 = 230;
    short CODE_300 = 300;
    short CODE_500 = 500;
    short CODE_700 = 700;
    short CODE_900 = 900;
    short CODE_1300 = 1300;
    /**
     * All values here stay below 32767, the largest short, so they fit without a cast; a new value
     * above that would not compile.
     */
    short CODE_10000 = 10000;
    short CODE_11000 = 11000;
    /**
     * Declared after 11000 but numerically the base of the 10101 to 10144 runs below.
     */
    short CODE_10100 = 10100;

    /**
     * No two constants in the interface share a value, so a value maps back to exactly one name;
     * keep it that way when adding entries.
     */
    short CODE_NEG_1 = -1;
    short CODE_1 = 1;
    short CODE_2 = 2;

    /**
     * This run follows CODE_140 and jumps from 154 to 157.
     */
    short CODE_141 = 141;
    short CODE_142 = 142;
    short CODE_143 = 143;
    short CODE_144 = 144;
    short CODE_145 = 145;
    short CODE_146 = 146;
    short CODE_147 = 147;
    short CODE_148 = 148;
    short CODE_149 = 149;
    short CODE_150 = 150;
    short CODE_151 = 151;
    short CODE_152 = 152;
    short CODE_153 = 153;
    short CODE_154 = 154;
    short CODE_157 = 157;

    short CODE_171 = 171;
    short CODE_172 = 172;
    short CODE_174 = 174;
    short CODE_175 = 175;
    short CODE_176 = 176;

    short CODE_201 = 201;
    short CODE_202 = 202;
    short CODE_203 = 203;
    short CODE_204 = 204;
    short CODE_206 = 206;
    short CODE_207 = 207;
    short CODE_208 = 208;

    short CODE_231 = 231;
    short CODE_232 = 232;
    short CODE_233 = 233;
    short CODE_234 = 234;
    short CODE_235 = 235;
    short CODE_236 = 236;
    short CODE_237 = 237;
    short CODE_238 = 238;
    short CODE_239 = 239;
    short CODE_240 = 240;
    short CODE_241 = 241;

    /**
     * Unlike the denser runs, this group steps by tens after 301.
     */
    short CODE_301 = 301;
    short CODE_310 = 310;
    short CODE_311 = 311;
    short CODE_320 = 320;

    short CODE_501 = 501;
    short CODE_502 = 502;
    short CODE_503 = 503;
    short CODE_504 = 504;
    short CODE_505 = 505;
    short CODE_506 = 506;

    /**
     * The 101xx values come in three runs, 10101 to 10108, 10111 to 10123 and 10130 to 10144.
     */
    short CODE_10101 = 10101;
    short CODE_10102 = 10102;
    short CODE_10103 = 10103;
    short CODE_10104 = 10104;
    short CODE_10105 = 10105;
    short CODE_10106 = 10106;
    short CODE_10107 = 10107;
    short CODE_10108 = 10108;

    short CODE_10111 = 10111;
    short CODE_10112 = 10112;
    short CODE_10113 = 10113;
    short CODE_10114 = 10114;
    short CODE_10115 = 10115;
    short CODE_10116 = 10116;
    short CODE_10117 = 10117;
    short CODE_10118 = 10118;
    short CODE_10119 = 10119;
    short CODE_10120 = 10120;
    short CODE_10121 = 10121;
    short CODE_10122 = 10122;
    short CODE_10123 = 10123;

    short CODE_10130 = 10130;
    short CODE_10131 = 10131;
    short CODE_10132 = 10132;
    short CODE_10133 = 10133;
    short CODE_10134 = 10134;
    short CODE_10135 = 10135;
    short CODE_10136 = 10136;
    short CODE_10137 = 10137;
    short CODE_10138 = 10138;
    short CODE_10139 = 10139;
    short CODE_10140 = 10140;
    short CODE_10141 = 10141;
    short CODE_10142 = 10142;
    short CODE_10143 = 10143;
    short CODE_10144 = 10144;

    /**
     * These are grouped by tens digit: 70x, 71x, 72x, 73x and 74x.
     */
    short CODE_701 = 701;
    short CODE_702 = 702;
    short CODE_703 = 703;
    short CODE_711 = 711;
    short CODE_712 = 712;
    short CODE_713 = 713;
    short CODE_721 = 721;
    short CODE_722 = 722;
    short CODE_723 = 723;
    short CODE_724 = 724;
    short CODE_725 = 725;
    short CODE_726 = 726;
    short CODE_731 = 731;
    short CODE_732 = 732;
    short CODE_733 = 733;
    short CODE_734 = 734;
    short CODE_741 = 741;
    short CODE_742 = 742;

    /**
     * Small values from 11 to 26, following CODE_10 above.
     */
    short CODE_11 = 11;
    short CODE_12 = 12;
    short CODE_13 = 13;
    short CODE_14 = 14;
    short CODE_15 = 15;
    short CODE_16 = 16;
    short CODE_17 = 17;
    short CODE_18 = 18;
    short CODE_19 = 19;
    short CODE_20 = 20;
    short CODE_21 = 21;
    short CODE_22 = 22;
    short CODE_23 = 23;
    short CODE_24 = 24;
    short CODE_25 = 25;
    short CODE_26 = 26;

    short CODE_76 = 76;
    short CODE_77 = 77;
    short CODE_78 = 78;
    short CODE_79 = 79;
    short CODE_80 = 80;
    short CODE_81 = 81;
    short CODE_82 = 82;
    short CODE_83 = 83;
    short CODE_84 = 84;
    short CODE_85 = 85;
    short CODE_86 = 86;
    short CODE_87 = 87;
    short CODE_88 = 88;
    short CODE_89 = 89;
    short CODE_90 = 90;
    short CODE_91 = 91;
    short CODE_92 = 92;
    short CODE_93 = 93;
    short CODE_94 = 94;

    short CODE_901 = 901;
    short CODE_902 = 902;
    short CODE_903 = 903;
    short CODE_904 = 904;
    short CODE_905 = 905;
    short CODE_906 = 906;
    short CODE_910 = 910;
    short CODE_911 = 911;
    short CODE_912 = 912;

    /**
     * This run skips 1309 between 1308 and 1310.
     */
    short CODE_1301 = 1301;
    short CODE_1302 = 1302;
    short CODE_1303 = 1303;
    short CODE_1304 = 1304;
    short CODE_1305 = 1305;
    short CODE_1306 = 1306;
    short CODE_1307 = 1307;
    short CODE_1308 = 1308;
    short CODE_1310 = 1310;
    short CODE_1311 = 1311;
    short CODE_1312 = 1312;
    short CODE_1313 = 1313;
    short CODE_1314 = 1314;
}

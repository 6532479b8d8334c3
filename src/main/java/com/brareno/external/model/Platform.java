/*
 * Lists the external platforms; integer setters index values(), so declaration order matters.
 */
package com.brareno.external.model;

public enum Platform {
    KAKAO("kakaoid"),
    T_GAME_CENTER("t_game_center_id"),
    DAUM("daum_id"),
    NAVER("naver_id"),
    BAND("band_id");
    public final String code;
    Platform(String code) {
        this.code = code;
    }
}

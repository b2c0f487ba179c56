/*
 * Jackson-mapped reply from the authorize endpoint, ignoring unknown JSON fields; getStatus turns
 * success, state, verified and error into one STATUS_ code.
 */
package com.velnobex.kpdbio.network.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseCheckEmail {

    public static final int STATUS_ACCEPTED = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_CHOOSE_DEVICE = 3;
    public static final int STATUS_NOT_FOUND = 4;
    public static final int STATUS_DECLINED = 5;
    public static final int STATUS_NO_ACCOUNT = 6;
    public static final int STATUS_NOT_VERIFIED = 7;

    public boolean success = true; //success == true, иначе ошибка
    public String error; //если success == false, то тут error (devicenumbers limit, email not found)
    public String state; //rejected или accessed
    public boolean verified; //если false, то еще не подтвержден почту после регистрации
    public String[] devicenumbers;

    /**
     * String checks ignore case. Example: success true, state "accessed", verified false gives
     * STATUS_NOT_VERIFIED; success true with a null or unlisted state gives STATUS_WAITING.
     */
    public int getStatus() {
        if (success) {
            if ("rejected".equalsIgnoreCase(state)) {
                return STATUS_DECLINED;
            } else if ("accessed".equalsIgnoreCase(state)) {
                if ("accessed".equalsIgnoreCase(state) && !verified) {
                    return STATUS_NOT_VERIFIED;
                }
                return STATUS_ACCEPTED;
            } else {
                return STATUS_WAITING;
            }

        } else {
            // Any other error text, null included, falls through to STATUS_DECLINED.
            if ("devicenumbers limit".equalsIgnoreCase(error)) {
                return STATUS_CHOOSE_DEVICE;
            } else if ("email not found".equalsIgnoreCase(error)) {
                return STATUS_NOT_FOUND;
            }
        }

        return STATUS_DECLINED;
    }
}

/*
 * Jackson-mapped reply with only a success flag, which stays false if absent; other JSON fields
 * are ignored.
 */
package com.velnobex.kpdbio.network.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseSuccess {

    public boolean success;
}

package com.calvatro.horse.data.model.insight;

import com.google.gson.annotations.SerializedName;

/**
 * A visitor recognised by the cameras.
 */
public class UserDTO {
    @SerializedName("user_id")
    private String userId;
    private String gender;
    private Integer age;
}

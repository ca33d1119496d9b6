/*
 * MyBatis mapper interface that declares no statements.
 */
package com.calvatro.horse.data.dao.ouser;

public interface UserMapper {
}

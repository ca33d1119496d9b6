/*
 * MyBatis mapper that inserts, updates and looks up BIDimUser rows by user id.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.model.dim.BIDimUser;

public interface BIDimUserMapper {

    void saveDimUser(BIDimUser biDimUser);

    void updateDimUser(BIDimUser biDimUser);

    BIDimUser findById(Long userId);
}

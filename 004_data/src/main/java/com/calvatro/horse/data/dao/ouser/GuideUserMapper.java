/*
 * MyBatis mapper that, for one user id within a company, returns the guide-user rows and the user
 * info rows, each as a list.
 */
package com.calvatro.horse.data.dao.ouser;

import com.calvatro.horse.model.ouser.GuideUserUser;
import com.calvatro.horse.model.ouser.UserInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface GuideUserMapper {

    public List<GuideUserUser> getGuideUserUserByUserId(@Param("userId") Long userId, @Param("companyId") Long companyId);


    public List<UserInfo> getUserInfoByUserId(@Param("userId") Long userId, @Param("companyId") Long companyId);
}

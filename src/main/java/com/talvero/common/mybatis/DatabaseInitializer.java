/*
 * Callback that receives a MyBatis SqlSession to set up data; upgrade does nothing unless an
 * implementation overrides it.
 */
package com.talvero.common.mybatis;

import org.apache.ibatis.session.SqlSession;

@FunctionalInterface
public interface DatabaseInitializer {

    void initialize(SqlSession sqlSession) throws Exception;

    default void upgrade(SqlSession sqlSession) throws Exception {}
}

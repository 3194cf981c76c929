package com.syrabex.stubs;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Stand-in for the application server's {@link UserTransaction} (java:comp/UserTransaction): a
 * local transaction on the JDBC connection of the {@link JaasEjbBean}. Only begin, commit,
 * rollback and getStatus, which the login module calls, are served.
 */
public class JdbcUserTransaction implements UserTransaction {

    private final Connection con;

    public JdbcUserTransaction(Connection con) {
        this.con = con;
    }

    @Override
    public void begin() throws SystemException {
        try {
            con.setAutoCommit(false);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    @Override
    public void commit() throws SystemException {
        try {
            con.commit();
            con.setAutoCommit(true);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    @Override
    public void rollback() throws SystemException {
        try {
            con.rollback();
            con.setAutoCommit(true);
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    /**
     * A JTA UserTransaction would mark the transaction for rollback here; this stub throws
     * UnsupportedOperationException, as setTransactionTimeout below does instead of setting a
     * timeout.
     */
    @Override
    public void setRollbackOnly() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getStatus() throws SystemException {
        try {
            return con.getAutoCommit() ? Status.STATUS_NO_TRANSACTION : Status.STATUS_ACTIVE;
        } catch (SQLException ex) {
            throw failure(ex);
        }
    }

    @Override
    public void setTransactionTimeout(int seconds) {
        throw new UnsupportedOperationException();
    }

    private static SystemException failure(SQLException ex) {
        SystemException se = new SystemException(ex.getMessage());
        se.initCause(ex);
        return se;
    }
}

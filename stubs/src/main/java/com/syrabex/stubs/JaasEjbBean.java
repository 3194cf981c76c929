package com.syrabex.stubs;

import com.syrabex.sam.ejb.JaasEjb;
import com.syrabex.sam.jaas.EvasionGroup;
import com.syrabex.sam.jaas.EvasionPrincipal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Stand-in for the remote user service (the EJB server behind {@link JaasEjb}): users, passwords,
 * last logins and roles from an H2 database made from users.sql, over one JDBC connection that
 * the {@link JdbcUserTransaction} of the server shares.
 */
public class JaasEjbBean implements JaasEjb {

    private final Connection con;

    public JaasEjbBean(Connection con) {
        this.con = con;
    }

    /** An in-memory H2 database of that name, made from users.sql. */
    public static DataSource usersDataSource(String name) throws SQLException {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection c = ds.getConnection(); Statement st = c.createStatement()) {
            st.execute("RUNSCRIPT FROM 'classpath:users.sql'");
        }
        return ds;
    }

    @Override
    public synchronized String getPassword(String userName) {
        try (ResultSet rs = query("SELECT PASSWORD FROM USERS WHERE USER_NAME = ?", userName)) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public synchronized EvasionPrincipal getEvasionPrincipal(String userName) {
        try (ResultSet rs = query("SELECT LAST_LOGIN FROM USERS WHERE USER_NAME = ?", userName)) {
            if (!rs.next()) {
                return null;
            }
            EvasionPrincipal principal = new EvasionPrincipal(userName);
            principal.setLastLogin(rs.getTimestamp(1));
            return principal;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public synchronized EvasionGroup getAllRoles(String userName) {
        try (ResultSet rs = query("SELECT r.ROLE_NAME FROM USER_ROLE r JOIN USERS u ON r.USER_ID = u.USER_ID"
                + " WHERE u.USER_NAME = ?", userName)) {
            EvasionGroup roles = new EvasionGroup("Roles");
            while (rs.next()) {
                roles.addMember(new EvasionPrincipal(rs.getString(1)));
            }
            return roles;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** Stores now as the last login; like a bean that requires its caller's transaction, it runs only inside one. */
    @Override
    public synchronized void postLogin(String userName) {
        try (PreparedStatement ps = con.prepareStatement("UPDATE USERS SET LAST_LOGIN = LOCALTIMESTAMP WHERE USER_NAME = ?")) {
            if (con.getAutoCommit()) {
                throw new IllegalStateException("postLogin needs a transaction");
            }
            ps.setString(1, userName);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private ResultSet query(String sql, String userName) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        ps.setString(1, userName);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }
}

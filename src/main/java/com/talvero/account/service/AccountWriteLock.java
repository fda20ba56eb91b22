/*
 * Serializes account-management writes per database with a MySQL named lock held for the rest of
 * the current Spring transaction. The lock name comes from a UUID of the connection's catalog. The
 * key is bound as a transaction resource, and a registered synchronization tracks suspend and
 * resume and releases the lock after completion.
 */
package com.talvero.account.service;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component
@RequiredArgsConstructor
public class AccountWriteLock {

	private final JdbcTemplate jdbc;

	public void acquire() {
		// Without a transaction, no completion callback exists to release the lock.
		if (!TransactionSynchronizationManager.isActualTransactionActive()) {
			throw new IllegalStateException("账号管理写入必须位于事务内");
		}
		// Repeat calls in the same transaction find the bound key and skip GET_LOCK.
		if (TransactionSynchronizationManager.hasResource(this)) {
			return;
		}

		// Database-level named lock, held until the surrounding transaction completes
		jdbc.execute((Connection connection) -> {
			String key = "fass:account:" + UUID.nameUUIDFromBytes(
					connection.getCatalog().getBytes(StandardCharsets.UTF_8));
			try (PreparedStatement statement = connection.prepareStatement("SELECT GET_LOCK(?, 10)")) {
				statement.setString(1, key);
				try (ResultSet result = statement.executeQuery()) {
					// Only 1 means acquired; a 0 after the 10-second wait, or a NULL read as 0,
					// fails.
					if (!result.next() || result.getInt(1) != 1) {
						throw new IllegalStateException("账号管理操作繁忙，请重试");
					}
				}
			}
			TransactionSynchronizationManager.bindResource(this, key);
			TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {

				@Override
				public void suspend() {
					// Unbound while suspended so an inner transaction does not treat the lock as
					// already held.
					TransactionSynchronizationManager.unbindResource(AccountWriteLock.this);
				}

				@Override
				public void resume() {
					TransactionSynchronizationManager.bindResource(AccountWriteLock.this, key);
				}

				@Override
				public void afterCompletion(int status) {
					TransactionSynchronizationManager.unbindResource(AccountWriteLock.this);
					try {
						try (PreparedStatement statement = connection.prepareStatement("SELECT RELEASE_LOCK(?)")) {
							statement.setString(1, key);
							statement.execute();
						}
					} catch (SQLException error) {
						try {
							// Aborting ends the session, which also drops its named lock.
							connection.abort(Runnable::run);
						} catch (SQLException abort) {
							error.addSuppressed(abort);
						}
						throw new IllegalStateException("账号管理锁释放失败", error);
					}
				}
			});
			return null;
		});
	}
}

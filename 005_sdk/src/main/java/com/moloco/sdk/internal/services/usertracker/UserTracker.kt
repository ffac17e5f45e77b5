/*
 * Gives the app's user a lasting identifier. UserTrackerServiceImpl reads the stored id, and if
 * there is none it generates a random UUID and stores it. All of this runs under a mutex so that
 * concurrent first calls agree on one id. The repository keeps the id in the data store under a
 * fixed key.
 */
package com.moloco.sdk.internal.services.usertracker

import com.moloco.sdk.internal.services.DataStoreService
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Makes a new user identifier.
 */
internal interface UserTrackerIdentifierGenerator {
    operator fun invoke(): String
}

internal class UUIDUserIdentifierGenerator : UserTrackerIdentifierGenerator {
    /**
     * A random version 4 UUID in its 36-character hyphenated form.
     */
    override fun invoke(): String = UUID.randomUUID().toString()
}

/**
 * Where the user identifier is kept between app starts.
 */
internal interface UserIdentifierRepository {
    suspend fun userIdentifier(): String?
    suspend fun setUserIdentifier(id: String)
}

internal class UserIdentifierRepositoryImpl(
    private val dataStoreService: DataStoreService,
) : UserIdentifierRepository {
    override suspend fun userIdentifier(): String? = dataStoreService.getString(KEY)

    override suspend fun setUserIdentifier(id: String) = dataStoreService.set(KEY, id)

    private companion object {
        const val KEY = "moloco_user_identifier"
    }
}

/**
 * The SDK's identifier of this app's user: made once, then kept.
 */
internal interface UserTrackerService {
    suspend fun userId(): String
}

internal class UserTrackerServiceImpl(
    private val repository: UserIdentifierRepository,
    private val generator: UserTrackerIdentifierGenerator,
) : UserTrackerService {
    private val mutex = Mutex()

    /**
     * Without the lock, two first calls could each generate and store a different id.
     */
    override suspend fun userId(): String = mutex.withLock {
        repository.userIdentifier() ?: generator().also { repository.setUserIdentifier(it) }
    }
}

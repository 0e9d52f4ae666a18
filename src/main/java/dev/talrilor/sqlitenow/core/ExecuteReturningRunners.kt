package dev.talrilor.sqlitenow.core

/**
 * Execution surface for statements that return rows via SQL `RETURNING ...` clauses.
 *
 * Examples:
 * ```sql
 * INSERT INTO users (name) VALUES (:p0) RETURNING id, name
 * UPDATE users SET name = :p0 WHERE id = :p1 RETURNING *
 * ```
 *
 * @param T mapped row type produced from the statement's result set
 */
interface ExecuteReturningRunners<T> {
    /** Executes the statement and returns all rows as a list. */
    suspend fun executeReturningList(): List<T>
    /** Executes the statement and returns a single row. */
    suspend fun executeReturningOne(): T
    /** Executes the statement and returns a single row or `null` if no rows match. */
    suspend fun executeReturningOneOrNull(): T?
}

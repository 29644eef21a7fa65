package ai.grazie.quota

import ai.grazie.quota.spend.SpendData

/**
 * Check the allowance with verifySpendAllowance before making LLM calls, then record usage through
 * spend, which may return null instead of a charge.
 */
public interface QuotaService {
    /**
     * Register [data] as a spent quota and
     * return an actual value that can be charged.
     *
     * Use [verifySpendAllowance] to check the current balance and if charging is allowed before
     * making actual LLM calls.
     */
    public suspend fun spend(data: SpendData): QuotaSpent?

    /**
     * Verify if the current spend allowance allows making LLM calls.
     */
    public suspend fun verifySpendAllowance()
}

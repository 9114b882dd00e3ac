/*
 * Maps message indexes to notification card ids and group summary ids. create sizes the layout so
 * that cards plus summaries fit within a fixed limit of active notifications.
 */
package com.telretor.bubble

import kotlin.math.min

data class BubbleLayout(
    val visibleSlots: Int,
    val messagesPerCard: Int,
    val cardCount: Int,
    val cardsPerGroup: Int,
) {
    /**
     * Card ids start at 1. With 3 messages per card, indexes 0 to 2 map to card 1 and indexes 3 to
     * 5 map to card 2.
     */
    fun cardId(messageIndex: Int): Int = messageIndex / messagesPerCard + 1
    fun firstMessageIndex(messageIndex: Int): Int = messageIndex / messagesPerCard * messagesPerCard
    /**
     * Returns null when cards are not grouped.
     */
    fun groupIndex(cardId: Int): Int? = if (cardsPerGroup > 1) (cardId - 1) / cardsPerGroup else null
    /**
     * Summary ids follow the last card id, so with 34 cards the summary for group 0 is id 35.
     */
    fun summaryId(group: Int): Int = cardCount + 1 + group
    /**
     * True only for the first message of each group's first card.
     */
    fun startsGroup(messageIndex: Int): Boolean = messageIndex % (cardsPerGroup * messagesPerCard) == 0

    companion object {
        private const val MAX_ACTIVE_WITH_DEMO = 49
        private const val MAX_MESSAGES_PER_CARD = 5
        private const val MAX_CARDS_PER_GROUP = 8

        fun create(mode: BubbleMode, messageCount: Int, otherNotifications: Int): BubbleLayout? {
            // Capacity is what remains of 49 after other notifications. HOME mode gives every slot
            // to one card per message.
            val capacity = MAX_ACTIVE_WITH_DEMO - otherNotifications
            if (capacity <= 0) return null
            if (mode == BubbleMode.HOME) return BubbleLayout(capacity, 1, messageCount, 1)

            // Shrink the card count until cards plus group summaries fit the capacity
            var visibleSlots = min(messageCount, capacity)
            // With 100 messages and capacity 49, 49 cards would need 7 summaries, so visibleSlots
            // drops to 43, which needs 6 summaries. That gives 3 messages per card, 34 cards and 5
            // groups of up to 7 cards.
            while (summaryCount(visibleSlots) + visibleSlots > capacity) visibleSlots--
            val messagesPerCard = ceilDivide(messageCount, visibleSlots)
            // Layouts that would need more than 5 messages per card are rejected.
            if (messagesPerCard > MAX_MESSAGES_PER_CARD) return null
            val cardCount = ceilDivide(messageCount, messagesPerCard)
            val groupCount = summaryCount(cardCount).coerceAtLeast(1)
            val cardsPerGroup = ceilDivide(cardCount, groupCount)
            return BubbleLayout(capacity, messagesPerCard, cardCount, cardsPerGroup)
        }

        private fun summaryCount(cards: Int): Int = if (cards > 1) ceilDivide(cards, MAX_CARDS_PER_GROUP) else 0
        /**
         * Ceiling division: 10 and 4 give 3.
         */
        private fun ceilDivide(count: Int, size: Int): Int = (count - 1) / size + 1
    }
}

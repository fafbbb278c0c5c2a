package model

/** A Jira ticket: its key, its status name and its requires-QA value (null when unknown). */
data class Ticket(val ticket: String, val status: String, val requiresQA: Boolean?)

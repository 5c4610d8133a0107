package com.gallaria.logistics.event

/**
 * id is the company whose vehicles the home map shows.
 */
class CompanyEvent(var id: String)

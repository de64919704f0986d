/*
 * Entity that adds nothing beyond what BaseIdTitleEntity declares.
 */
package ru.norrevel.shopper.model

class Company : BaseIdTitleEntity()

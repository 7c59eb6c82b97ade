/*
 * Empty marker interface; the Both, Local, Remote and Nothing repositories implement it.
 */
package com.jalrovo.core.base.repository

interface IRepository

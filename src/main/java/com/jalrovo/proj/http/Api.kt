/*
 * Declares Api, an empty class with no members or behaviour.
 */
package com.jalrovo.proj.http

class Api

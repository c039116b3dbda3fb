package com.soldanor.ls_client;

/**
 * Internal exception; callers report it as a closed connection.
 */
class PhaseException extends Exception {
}

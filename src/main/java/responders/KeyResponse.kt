/*
 * Carries a KeyProcessor handled-callback to KeyChannel as its response handler.
 */
package responders

class KeyResponse(@JvmField val callback: keyboard.KeyProcessor.Responder.OnHandled) : keychannel.KeyChannel.ResponseHandler

// Stand-in for the Expo modules API (expo.modules.kotlin): where an async function runs.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }

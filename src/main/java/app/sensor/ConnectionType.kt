/*
 * Tags each sensor connection as classic Bluetooth or Bluetooth Low Energy.
 */
package app.sensor

enum class ConnectionType
{
    Classic,
    LowEnergy
}

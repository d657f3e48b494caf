/*
 * Lists the processor kinds; rawValue is a constructor argument and is not kept as a property.
 */
package us.melsavo.inference.events

enum class EventProcessorType(rawValue: Int) {
    None(0), Duplicates(1)
}

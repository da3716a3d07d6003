/*
 * Holds the Asana tied to a timer tap, read directly through the package-visible field.
 */
package ru.evvavo.yogapractika;

/**
 * нажали на таймер
 */
public class TapTimerEvent
{
	Asana asana;

	public TapTimerEvent( Asana asana )
	{
		this.asana = asana;
	}
}

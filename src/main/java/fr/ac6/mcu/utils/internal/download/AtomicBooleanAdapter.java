/*
 * Converts between AtomicBoolean and plain Boolean for JAXB, so an atomic flag is written to XML
 * as a boolean and rebuilt from it.
 */
package fr.ac6.mcu.utils.internal.download;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AtomicBooleanAdapter  extends XmlAdapter<Boolean, AtomicBoolean>
{

	@Override
	public Boolean marshal(AtomicBoolean v) throws Exception
	{
		return v.get();
	}

	@Override
	public AtomicBoolean unmarshal(Boolean v) throws Exception
	{
		return new AtomicBoolean(v.booleanValue());
	}
	
}

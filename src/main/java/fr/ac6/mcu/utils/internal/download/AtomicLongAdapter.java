package fr.ac6.mcu.utils.internal.download;

import java.util.concurrent.atomic.AtomicLong;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * JAXB adapter so AtomicLong fields are written and read as a plain Long value.
 */
public class AtomicLongAdapter  extends XmlAdapter<Long, AtomicLong>
{

	/**
	 * JAXB builds a new counter on every read, starting at the stored Long; writing only reads the
	 * current value.
	 */
	@Override
	public Long marshal(AtomicLong v) throws Exception
	{
		return v.get();
	}

	@Override
	public AtomicLong unmarshal(Long v) throws Exception
	{
		return new AtomicLong(v.longValue());
	}
	
}

package edu.cyverix.net.slp.util;

import edu.cyverix.net.slp.SLPConfig;
import edu.cyverix.net.slp.ServiceLocationException;

import java.util.Enumeration;
import java.util.Vector;

public
class DALocator
	extends Thread {

	public void run() {
		while (true) {
			try {
				findDAs();
			}
			catch (Throwable e) {
				System.out.println("An error occurred trying to find DAs.");
				e.printStackTrace();
			}

			// The delay follows every search, failed or not; an interrupt ends the thread.
			try {
				sleep(_delay);
			}
			catch (InterruptedException e) {
				return;
			}
		}
	}


	/**
	 *	Finds the currently registered directory agents and updates the
	 *	configured DA addresses when a new one appears.
	 */
	private
	final
	void findDAs() {

		// Get the current list of DAs.
		try	{
			Enumeration daURLs = ServiceLocator.getListOfServices(_daServiceType);
			boolean newDAFound = false;

			// A copy of the currently shown DA list to determine which are
			// no longer available.
			Vector currentFoundDAs = (Vector) _foundDAs.clone();

			while (daURLs.hasMoreElements()) {
				ServiceInfo daEntry = (ServiceInfo) daURLs.nextElement();

				// Process the current DA
				if (daEntry != null) {
					String daAddress = daEntry.getIpAddress();

					if (currentFoundDAs.contains(daAddress) == false) {
						newDAFound = true;

						// Found a newly registered DA.  Add it to the current list.
						System.out.println("A registered DA was found: " + daAddress);
						_foundDAs.addElement(daAddress);
					}

					currentFoundDAs.remove(daAddress);
				}
			}

			// Remaining DAs are no longer available.  Remove them from the
			// found list.
			Enumeration previousDAs = currentFoundDAs.elements();
			while (previousDAs.hasMoreElements()) {
				String daAddress = (String) previousDAs.nextElement();

				_foundDAs.remove(daAddress);
			}

			if (newDAFound) {
				String daList = getListOfDAs();

				if (daList != null) {
					SLPConfig.setDefault("net.slp.DAAddresses", daList);
					SLPConfig.getSLPConfig().reload();

					// Changes made.  Update advertiser or locator.
					if (isAdvertiser()) {
						ServiceRegistrar.resetAdvertiser();
					}
					else {
						ServiceLocator.resetLocator();
					}
				}
				else {
					// Forget them, so that the next search finds them new and tries again.
					_foundDAs.removeAllElements();
				}
			}
			else {
				System.out.println("No registered DAs were found at this time.");
			}
		}
		catch (ServiceLocationException e)	{
			System.out.println("An error occured calling the SLP locator.");
			e.printStackTrace();
		}
	}


	/**
	 *	Generates the DA address list from the configured addresses and the
	 *	found DAs, in the form:
	 *		<IP Address>,<IP Address>
	 */
	private
	final
	String getListOfDAs() {
		try {
			String daList = SLPConfig.getSLPConfig().getConfigValue("net.slp.DAAddresses");

			//  Get each IP Address.  Add them if they are not already in the list.
			Enumeration daIPs = _foundDAs.elements();

			while (daIPs.hasMoreElements()) {

				String daIP = (String) daIPs.nextElement();

				// test for address, as a whole item of the list.
				int index = ("," + daList + ",").indexOf("," + daIP + ",");

				if (index < 0) {
					daList += "," + daIP;
				}
			}

			return daList;
		}
		catch (ServiceLocationException e) {
			System.out.println("An error occured getting the SLP configuration.");
			e.printStackTrace();
		}

		return null;
	}


	/**
	 *	Returns true if this object is locating DAs to advertise local
	 *	services to.  False is returned when the locator finds DAs for
	 *	requests from non-DA clients.
	 */
	private
	final
	boolean isAdvertiser() {
		return _isAdvertiser;
	}


	public DALocator(long delay, String daServiceType, boolean isAdvertiser) {

		if (daServiceType == null) {
			throw new NullPointerException("daServiceType");
		}

		if (delay <= 0) {
			throw new IllegalArgumentException("delay value must be greater than zero");
		}

		_daServiceType = daServiceType;
		_delay = delay;
		_isAdvertiser = isAdvertiser;
		_foundDAs = new Vector();
	}

	long _delay;
	String _daServiceType;
	Vector _foundDAs;
	boolean _isAdvertiser;
}

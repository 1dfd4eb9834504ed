/*
 * Groups the strings from a MatchStringFileIterator over the reader into hypotheses: each one
 * starts at a string containing the feature-definition marker and takes in every following string
 * until the next marker. It reads one ahead: m_nextHypo holds the result that next() returns, and
 * m_nextHypoCT holds the marker string that opens the one after.
 */
package com.draralin.knime.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

import org.knime.core.node.ExecutionContext;

public class HypothesisIterator implements Iterator<String>{

	String							m_nextHypo				= null;
	String							m_nextHypoCT			= null;
	MatchStringFileIterator			m_ctIterator			= null;
	public ExecutionContext  m_exec          = null;
	/**
	 * return TRUE if string contains hypo
	 * @return
	 */
	private boolean isHypoCT(String ct) {
		return ct.contains("s_phasehypo_FeatureDefinitions");
	}
	
	/**
	 * grab next hypo, return false if failure (probably end of file...)
	 * @return
	 */
	private boolean getNextHypo() throws IOException {
		
		// A cancelled execution context ends the iteration by clearing m_nextHypo, so hasNext()
		// turns false.
		if (m_exec != null) {
			
			boolean isCan = false;
			
			try {
				m_exec.checkCanceled();
			} catch (Exception cee) {
				isCan = true;
			}
			
			if (isCan) {
				m_nextHypo = null;
				return false;
			}
		}
		
		if (m_nextHypoCT == null) {
			m_nextHypo = null;
			return false;
		}
		
		m_nextHypo = m_nextHypoCT;
		
		String nextCT = null;
		if (m_ctIterator.hasNext()) {
			nextCT = m_ctIterator.next();
		}
		
		while (nextCT != null && !isHypoCT(nextCT)) {
			m_nextHypo += nextCT;
			if (m_ctIterator.hasNext()) {
				nextCT = m_ctIterator.next();
			} else {
				nextCT = null;
			}
		}

		// A null here, at the end of input, makes the following getNextHypo() call report that no
		// hypotheses are left.
		m_nextHypoCT = nextCT;
		return true;
	} 

	public HypothesisIterator(ExecutionContext exec,
			BufferedReader br) throws Exception {
		
		m_exec = exec;
		m_ctIterator = new MatchStringFileIterator("_m_ct {", br,true, true,-1,-1);

		// Strings before the first marker are dropped, and getNextHypo() then fills m_nextHypo so
		// hasNext() is correct before the first next() call.
		m_nextHypoCT = getFirstHypoCT();
		getNextHypo();
	}

	private String getFirstHypoCT() {
		
		String firstHypoCT = null;
		
		while (m_ctIterator.hasNext()) {
			firstHypoCT = m_ctIterator.next();
			if (isHypoCT(firstHypoCT)) {
				break;
			} else {
				firstHypoCT = null;
			}
		}	
		return firstHypoCT;
		
	}
	
	@Override
	public boolean hasNext() {
		if (m_nextHypo != null) return true;
		return false;
	}

	@Override
	public String next() {
		
		if (m_nextHypo == null) return null;
		
		String next = m_nextHypo;
		try {
			this.getNextHypo();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return next;
	}

	@Override
	public void remove() {
	}
}

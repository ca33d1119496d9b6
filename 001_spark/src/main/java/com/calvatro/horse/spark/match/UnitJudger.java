/*
 * Vetoes a pair whose products both carry unit words but share none of them. The comparison uses
 * parsed Unit values rather than raw text.
 */
package com.calvatro.horse.spark.match;

import com.calvatro.horse.spark.model.AbstractProduct;
import com.calvatro.horse.spark.model.ClientProduct;
import com.calvatro.util.lambda.FuncIO;
import com.calvatro.util.lambda.Function;

import java.util.HashSet;
import java.util.Set;

public class UnitJudger implements TriStateJudger
{
	@Override
	public ReasonableJudge judge(ClientProduct clientProduct, AbstractProduct opponProduct, WordScmStatistics wordStat)
	{
		Set<Unit> clientUnits = new HashSet<>(Function.map(clientProduct.getWords(WordType.UNIT), UNIT_MAPPER));
		if (clientUnits.isEmpty()) {
			return null;
		}
		Set<Unit> opponUnits = new HashSet<>(Function.map(opponProduct.getWords(WordType.UNIT), UNIT_MAPPER));
		if (opponUnits.isEmpty()) {
			return null;
		}
		// retainAll changes only this local copy and leaves the intersection under Unit.equals.
		// "500 ml" and "0.5 l" share nothing, since units are not converted.
		clientUnits.retainAll(opponUnits);
		if (clientUnits.isEmpty()) {//规格不匹配
			return ReasonableJudge.FAIL;
		}
		return null;
	}

	@Override
	public String getName()
	{
		return "规格否定";
	}
	
	private static FuncIO<String, Unit> UNIT_MAPPER = new FuncIO<String, Unit>() {
		@Override
		public Unit call(String input) throws RuntimeException {
			return Unit.fromString(input);
		}
	};
	
}

package com.pelnobex.campusm.fragment.map;

import java.io.Serializable;

/** Is told when a favourite position is removed; it travels in a screen's arguments. */
public interface IDeleteFavListener extends Serializable {
	/**
	 * posCode is the code of the position removed from favourites.
	 */
	void deleteFav(String posCode);
}
